/*
 * Builds and caches XSLT Transformers per thread. A Transformer must not be used by several
 * threads at once, so each thread keeps its own map from name to instance. Two reserved names give
 * identity transformers for XML and for HTML output, and any other name is loaded as an XSLT
 * stylesheet from the classpath. A null is returned, and logged, when building fails.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TransformerCache {
	public static final String XSLT_NAVIGATOR_RSS_ISSUES = "/xslt/navigator/nav-rss-issues.xslt";
	public static final String XSLT_STREAMS = "/xslt/streams/streams.xslt";

	private static Logger log = Logger.getLogger(TransformerCache.class);

	/**
	 * Reserved keys, not resource paths, so they never clash with the stylesheet paths above.
	 */
	protected static final String IDENTITY_HTML = "IDENTITY_HTML";
	protected static final String IDENTITY_XML = "IDENTITY_XML";

	/**
	 * Each thread starts with an empty map and fills it lazily on first use of each name.
	 */
	protected static ThreadLocal<Map<String, Transformer>> transformers = new ThreadLocal<Map<String, Transformer>>() {
		@Override
		protected Map<String, Transformer> initialValue() {
			return new HashMap<String, Transformer>();
		}
	};

	public static Transformer getTransformer(String transformName) {
		Map<String, Transformer> threadTransformers = transformers.get();
		Transformer transformer = threadTransformers.get(transformName);
		// A null stored after a failed build does not count as a hit, so the next call on this
		// thread tries to build it again.
		if (transformer != null) {
			if (log.isDebugEnabled()) {
				log.debug("Using cached transformer " + transformName + " in thread "
						+ Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")");
			}
			return transformer;
		}
		if (log.isDebugEnabled()) {
			log.debug("Creating transformer " + transformName + " in thread "
					+ Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")");
		}
		if (IDENTITY_XML.equals(transformName)) {
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else if (IDENTITY_HTML.equals(transformName)) {
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
				// HTML output without indentation, so whitespace in the serialized markup stays as
				// parsed.
				transformer.setOutputProperty(OutputKeys.METHOD, "html");
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			// Any other name is a classpath resource path such as XSLT_STREAMS.
			InputStream xslt = TransformerCache.class.getResourceAsStream(transformName);
			Source source = new StreamSource(xslt);
			try {
				transformer = TransformerFactory.newInstance().newTransformer(source);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				// The stylesheet stream is closed once compiling has finished, whether or not it
				// succeeded.
				IOUtils.closeQuietly(xslt);
			}
		}
		threadTransformers.put(transformName, transformer);
		return transformer;
	}

	public static Transformer getIdentityHtmlTransformer() {
		return getTransformer(IDENTITY_HTML);
	}

	public static Transformer getIdentityXmlTransformer() {
		return getTransformer(IDENTITY_XML);
	}

}
