/*
 * Removes hidden fields from the XML and RSS issue feeds. The content is parsed into a DOM with a
 * factory from DocumentBuilderFactoryFactory. Each item element is matched to its issue through
 * the id attribute of its key element, and each hidden field's plugin edits that item in place.
 * The document is then written back with the cached identity transformer; any exception returns
 * the error page.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.DocumentBuilderFactoryFactory;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filters the XML and RSS views of an issue and of a search: the hidden fields of each item
 */
public class IssueViewXMLProcessor extends XMLResponseContentFilterBase {
	static Logger log = Logger.getLogger(IssueViewXMLProcessor.class);

	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		try {
			DocumentBuilder builder = DocumentBuilderFactoryFactory.getDocumentBuilderFactory().newDocumentBuilder();
			// The bytes are made with the response encoding, which is also used to decode the
			// output; an unknown encoding name throws and yields the error page.
			Document doc = builder.parse(new ByteArrayInputStream(content.getBytes(encoding)));
			User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
			// getElementsByTagName searches the whole tree, so items at any depth are filtered,
			// such as each item inside an RSS channel.
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); ++i) {
				Element item = (Element) items.item(i);
				// Only the first key element is used. An item without one, or with an id attribute
				// that is empty or not a number, throws and turns the whole response into the
				// error page.
				Element key = (Element) item.getElementsByTagName("key").item(0);
				Issue issue = ComponentManager.getInstance().getIssueManager().getIssueObject(Long.parseLong(key.getAttribute("id")));
				for (FieldInfo field : jfsManager.getHiddenFields(user, issue)) {
					FieldsProvider.getProcessorPlugin(field).filterIssueViewXMLItemElement(item);
				}
			}
			// The edited DOM is serialized by the shared identity transformer from
			// TransformerCache, and the bytes are decoded with the response encoding.
			Transformer transformer = TransformerCache.getIdentityXmlTransformer();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(doc), new StreamResult(stream));
			return new Result(stream.toString(encoding));
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}
}
