/*
 * Gives XML filters one helper that runs the named cached XSLT over the content and returns the
 * output bytes. Empty or null content yields an empty stream. A missing transformer or a failed
 * transform yields an XML error stream instead of throwing.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.evdenor.jira.fieldsecurity.ErrorPageProvider;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public abstract class XMLResponseContentFilterBase extends ResponseContentFilterBase {
	static Logger log = Logger.getLogger(XMLResponseContentFilterBase.class);

	protected ByteArrayOutputStream doSingleTransform(String content, String transform) {
		if (null == content || content.length() == 0) {
			// Returns before the transformer cache is used, so empty responses never build a
			// transformer.
			return new ByteArrayOutputStream();
		}
		Transformer transformer = TransformerCache.getTransformer(transform);
		if (transformer == null) {
			log.error("Can't get transformer for " + transform);
			return ErrorPageProvider.getXMLStream("JFS Plugin: error occured; see log for details");
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(stream);
		try {
			// Reads the content as characters, so the output bytes follow the stylesheet's output
			// encoding rather than the response's.
			transformer.transform(new StreamSource(new StringReader(content)), result);
		} catch (TransformerException ex) {
			log.error(ex.getMessage(), ex);
			return ErrorPageProvider.getXMLStream(ex);
		}
		return stream;
	}
}
