// Stand-in for JIRA 4.4, which no registry serves: the plug-in system that starts a plug-in from its descriptor.
package com.atlassian.jira.standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.ComponentManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.picocontainer.defaults.DefaultPicoContainer;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plug-in as JIRA's plug-in system loads it: from its atlassian-plugin.xml on the classpath. Enabling creates
 * its components by constructor injection over JIRA's components, publishes the public ones under their
 * interfaces, calls afterPropertiesSet on InitializingBeans and publishes PluginEnabledEvent.
 */
public class StandInPlugin implements Plugin {
	private final Element descriptor;
	private final DefaultPicoContainer container =
			new DefaultPicoContainer((DefaultPicoContainer) ComponentManager.getInstance().getContainer());

	public StandInPlugin(String descriptorResource) throws Exception {
		try (InputStream in = StandInPlugin.class.getResourceAsStream(descriptorResource)) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			descriptor = doc.getDocumentElement();
		}
	}

	@Override
	public String getKey() {
		return descriptor.getAttribute("key");
	}

	@Override
	public PluginInformation getPluginInformation() {
		return new PluginInformation(text(descriptor, "version"));
	}

	/** The module elements of a kind (component, servlet-filter, webwork1, rest, web-item, web-panel...). */
	public List<Element> getModules(String kind) {
		return elements(descriptor, kind);
	}

	public static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** The text of the first element of that tag below the given one, or null. */
	public static String text(Element parent, String tag) {
		List<Element> found = elements(parent, tag);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, StandInPlugin.class.getClassLoader());
	}

	/** A new object of a plug-in class (action, filter, condition...) with its constructor's components injected. */
	public <T> T create(Class<T> type) {
		DefaultPicoContainer scope = new DefaultPicoContainer(container);
		scope.registerComponentImplementation(type);
		return type.cast(scope.getComponentInstance(type));
	}

	public void enable() throws Exception {
		List<Object> keys = new ArrayList<Object>();
		for (Element component : getModules("component")) {
			Class<?> implementation = loadClass(component.getAttribute("class"));
			String iface = text(component, "interface");
			Object key = iface == null ? implementation : loadClass(iface);
			container.registerComponentImplementation(key, implementation);
			keys.add(key);
		}
		for (int i = 0; i < keys.size(); i++) {
			Object instance = container.getComponentInstance(keys.get(i));
			if ("true".equals(getModules("component").get(i).getAttribute("public"))) {
				ComponentManager.registerOSGiComponent((Class<?>) keys.get(i), instance);
			}
			if (instance instanceof InitializingBean) {
				((InitializingBean) instance).afterPropertiesSet();
			}
		}
		((StandInJira) ComponentManager.getInstance().getPluginAccessor()).enablePlugin(this);
		ComponentManager.getComponentInstanceOfType(EventPublisher.class).publish(new PluginEnabledEvent(this));
	}

	public void disable() {
		((StandInJira) ComponentManager.getInstance().getPluginAccessor()).disablePlugin(this);
		ComponentManager.getComponentInstanceOfType(EventPublisher.class).publish(new PluginDisabledEvent(this));
	}
}
