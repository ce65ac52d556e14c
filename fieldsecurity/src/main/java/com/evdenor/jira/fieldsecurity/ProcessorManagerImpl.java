/*
 * Maps URI regex patterns to response-filter classes, read from the bundled jfs-config.xml, and
 * hands out fresh filter instances for a request URI. Loading waits for an event:
 * afterPropertiesSet registers for events, and when the plugin keyed "com.evdenor.jira.jfs" is
 * enabled, onEvent unregisters and calls start, which reparses the XML. loadXmlConfig passes each
 * filter/uri pair to addProcessor, which puts the project key pattern in place of its placeholder
 * and files the class under the pattern. getPageProcessors reads the same static map that every
 * instance shares.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessorManagerImpl implements ProcessorManager, InitializingBean {

	private static Logger log = Logger.getLogger(ProcessorManagerImpl.class);
	/**
	 * Keys are patterns after placeholder substitution and without the context path. The field is
	 * null until getProcessorsMap first runs and is set back to null at the start of each reload.
	 */
	private static Map<String, Set<Class<ResponseContentFilter>>> processors;

	private EventPublisher eventPublisher;
	private ApplicationProperties appProps;

    public ProcessorManagerImpl(EventPublisher eventPublisher, ApplicationProperties appProps) {
        this.eventPublisher = eventPublisher;
        this.appProps = appProps;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @EventListener
    public void onEvent(PluginEnabledEvent event) {
        // Enable events for any other plugin are ignored.
        if (!event.getPlugin().getKey().equals("com.evdenor.jira.jfs")) {
            return;
        }
        // Once unregistered, this instance gets no further events, so one registration causes at
        // most one load.
        eventPublisher.unregister(this);
        start();
    }

    /**
     * The lock covers reloads through this instance only; getPageProcessors reads the map without
     * it.
     */
    protected synchronized void start() {
        log.debug("Updating JFS processors config...");
        loadXmlConfig();
    }

	@SuppressWarnings("unchecked")
	@Override
	public List<ResponseContentFilter> getPageProcessors(String uri, String contextPath) {
		List<ResponseContentFilter> retval = new LinkedList<ResponseContentFilter>();
		Set<Class<ResponseContentFilter>> usedClasses = new HashSet<Class<ResponseContentFilter>>();

		Map<String, Set<Class<ResponseContentFilter>>> processorsMap = getProcessorsMap();
		// ConcurrentHashMap key order is unspecified, so the returned filters do not follow the
		// order of the config file.
		for (String pattern: processorsMap.keySet()) {
			// String.matches needs the whole URI to match, with the context path read as regex
			// too. Example: contextPath "/jira" and pattern "/browse/.*" match
			// "/jira/browse/ABC-1", but not "/jira/secure/browse/ABC-1".
			if (uri.matches(contextPath + pattern)) {
				try {
					for (Class<ResponseContentFilter> clazz: processorsMap.get(pattern)) {
						// A class listed under several matching patterns is instantiated only once
						// per call.
						if (usedClasses.contains(clazz)) continue;
						usedClasses.add(clazz);
						// Needs an accessible no-arg constructor. A failure here ends the loop for
						// this pattern's remaining classes, since the try encloses the whole loop.
						// Other patterns still run.
						ResponseContentFilter processor = clazz.newInstance();
						log.debug(String.format("URI '%s' processed by '%s'", uri, clazz.getName()));
						retval.add(processor);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return retval;
	}

	protected void loadXmlConfig() {
		// Clearing the field makes getProcessorsMap build a fresh map, so a reload drops earlier
		// entries. Readers during the reload see a partial map.
		processors = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Loaded from the classpath root. If the resource is absent or the parse fails, the
			// exception is logged and the map stays empty.
			Document doc = builder.parse(this.getClass().getResourceAsStream("/jfs-config.xml"));
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression expr = xpath.compile("/jfs-config/filters/filter/uri");
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for(int i = 0;i < nodes.getLength();i++) {
				Element uriEl = (Element) nodes.item(i);
				// The class comes from the enclosing filter element. A missing attribute yields an
				// empty name, which fails in addProcessor and is skipped with a warning.
				String className = ((Element) uriEl.getParentNode()).getAttribute("class");
				String pattern = uriEl.getTextContent();
				addProcessor(className, pattern);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	protected void addProcessor(String className, String urlPattern) {
		// The placeholder in configured URI patterns is replaced by JIRA's project key pattern
		String projectKeyPattern = appProps.getDefaultBackedString("jira.projectkey.pattern");
		// This is a literal text replacement, not a regex one, so the configured pattern must
		// contain the placeholder spelled exactly this way.
		urlPattern = urlPattern.replace("\\p{JiraProjectKeyPattern}", projectKeyPattern);
		try {
			Class<ResponseContentFilter> processorClass = null;
			try {
				// Any Throwable, including linkage errors, skips only this entry. The cast is
				// unchecked, so a class that isn't a ResponseContentFilter is filed anyway and
				// fails later when getPageProcessors assigns the new instance.
				processorClass = (Class<ResponseContentFilter>) Class.forName(className);
			} catch (Throwable t) {
				log.warn("Can't load class " + className, t);
				return;
			}
			Map<String, Set<Class<ResponseContentFilter>>> processorsMap = getProcessorsMap();
			// Check-then-put is not atomic. Through start it runs under that method's lock.
			if (! processorsMap.containsKey(urlPattern)) {
				processorsMap.put(urlPattern, new HashSet<Class<ResponseContentFilter>>());
			}
			processorsMap.get(urlPattern).add(processorClass);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Lazy creation is unsynchronized. Two first callers racing could each create a map.
	 */
	protected static Map<String, Set<Class<ResponseContentFilter>>> getProcessorsMap() {
		if (processors == null) {
			processors = new ConcurrentHashMap<>();
		}
		return processors;
	}

};
