/*
 * Filters an Atom activity feed so that entries about fields the logged-in user may not see are
 * hidden or trimmed. On old Jira versions the whole feed goes through one XSLT. On newer versions
 * the feed is parsed into a DOM, and each /feed/entry is run through a chain of EntryFunction
 * steps built by StreamsActivityEntryProcessor. Each step decides the next one by loading the
 * entry's HTML title or content into an HtmlPage and querying it with jQuery. The possibly changed
 * DOM is then serialized back to a string.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.common.base.Function;
import com.evdenor.jira.fieldsecurity.DocumentBuilderFactoryFactory;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filters activity stream feeds, hiding updates of fields the user may not see.
 */
public class StreamsActivityProcessor extends XMLResponseContentFilterBase {
	static Logger log = Logger.getLogger(StreamsActivityProcessor.class);
	/**
	 * Created once per processor and used both by the outer process method and by the inner entry
	 * functions.
	 */
	private XPath xpath;

	public StreamsActivityProcessor() {
		xpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * A step in an entry's processing chain: apply works on the entry and returns the next step,
	 * and null ends the chain.
	 */
	abstract class EntryFunction implements Function<Node, EntryFunction> {
	}

	/**
	 * Terminal step that detaches the entry from its parent, dropping it from the serialized feed.
	 */
	EntryFunction removeEntry = new EntryFunction() {
		public EntryFunction apply(Node entry) {
			entry.getParentNode().removeChild(entry);
			return null;
		}
	};

	EntryFunction doNothing = new EntryFunction() {
		public EntryFunction apply(Node from) {
			// do nothing
			return null;
		}
	};

	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		// Jira 4.3 and earlier take the XSLT path, and the DOM chain below is not used.
		if (JiraVersionUtils.JiraVersion._4_3.thisOrBefore()) {
			ByteArrayOutputStream stream = doSingleTransform(content, TransformerCache.XSLT_STREAMS);
			return new Result(new String(stream.toByteArray(), StandardCharsets.UTF_8)); // the transform's output encoding
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactoryFactory.getDocumentBuilderFactory();
			DocumentBuilder builder = f.newDocumentBuilder();
			// Parses the bytes in the response's own encoding so the parser reads the same
			// characters that were sent.
			Document doc = builder.parse(new ByteArrayInputStream(content.getBytes(encoding)));
			String entriesExpr = "/feed/entry";
			NodeList entries = (NodeList) xpath.compile(entriesExpr).evaluate(doc, XPathConstants.NODESET);
			StreamsActivityEntryProcessor entryProcessor = new StreamsActivityEntryProcessor(encoding, request);
			for (int i = 0; i < entries.getLength(); ++i) {
				Node entry = entries.item(i);
				try {
					// The chain has at most three steps: the initial step, then a single-field or
					// multi-field step, then removeEntry or doNothing, both of which return null.
					EntryFunction function = entryProcessor.initialFunction.apply(entry);
					while (function != null) {
						function = function.apply(entry);
					}
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					// Any exception inside one entry's chain, such as an unparsable issue id,
					// drops just that entry instead of failing the whole feed.
					removeEntry.apply(entry);
				}
			}
			return convertDocumentToResult(doc);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// Reached when parsing, XPath or serialization fails; the whole response becomes an
			// error page.
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}

	/**
	 * Supplies the HtmlPage helpers and jfsManager to the entry functions; its own process is not
	 * called by the outer process.
	 */
	public class StreamsActivityEntryProcessor extends JQueryResponseFilterBase {
		private String encoding;
		private HttpServletRequest request;
		EntryFunction initialFunction;

		public StreamsActivityEntryProcessor(String encoding, HttpServletRequest request) {
			// initialFunction is assigned before encoding and request, but it reads them only
			// through getEncoding and getUrl when it runs, after construction.
			this.initialFunction = new EntryFunction() {
				public EntryFunction apply(Node entry) {
					Element titleNode;
					try {
						titleNode = (Element) xpath.compile("title").evaluate(entry, XPathConstants.NODE);
					} catch (XPathExpressionException e) {
						StreamsActivityProcessor.log.error(e.getMessage(), e);
						// An XPath failure, a missing title or an unparsable title leaves the
						// entry as it is.
						return doNothing;
					}
					if (titleNode == null) {
						// no title
						return doNothing;
					}
					String title = titleNode.getTextContent();
					HtmlPage titlePage;
					try {
						titlePage = createHtmlPage(title, getEncoding(), getUrl());
					} catch (Exception e) {
						StreamsActivityProcessor.log.error(e.getMessage(), e);
						return doNothing;
					}
					// The title text holds escaped HTML; once it is parsed into a page, a
					// span.updated_single_field or span.updated_multiple_fields tells which kind
					// of update the entry describes.
					Boolean updatedSingleField = (Boolean) titlePage.executeJavaScript("jQuery('span.updated_single_field').length > 0").getJavaScriptResult();
					if (updatedSingleField) {
						return getProcessSingleFieldTitle(titlePage);
					}
					Boolean updatedMultipleFields = (Boolean) titlePage.executeJavaScript("jQuery('span.updated_multiple_fields').length > 0").getJavaScriptResult();
					if (updatedMultipleFields) {
						return getProcessContentMultipleFields(titleNode, titlePage);
					}
					return doNothing;
				}
			};
			this.encoding = encoding;
			this.request = request;
		}

		public String getEncoding() {
			return encoding;
		}

		EntryFunction getProcessSingleFieldTitle(final HtmlPage titlePage) {
			return new EntryFunction() {
				public EntryFunction apply(Node from) {
					String spanClass = titlePage.executeJavaScript("jQuery('span.updated_single_field').attr('class')").getJavaScriptResult().toString();
					String fieldId = null;
					// For example, the class "updated_single_field update_of_duedate" yields
					// fieldId "duedate".
					for (String cls : spanClass.split(" ")) {
						if (cls.startsWith("update_of_")) {
							fieldId = cls.replace("update_of_", "");
							break;
						}
					}
					if (fieldId == null) {
						return doNothing;
					}
					Set<String> hiddenFieldIds = getHiddenFieldIds(titlePage);
					// The entry is removed only when the single updated field is among the user's
					// hidden field ids.
					return hiddenFieldIds.contains(fieldId) ? removeEntry : doNothing;
				}
			};
		}

		public EntryFunction getProcessContentMultipleFields(final Element titleNode, final HtmlPage titlePage) {
			return new EntryFunction() {
				public EntryFunction apply(Node entry) {
					Element contentNode;
					try {
						contentNode = (Element) xpath.compile("content").evaluate(entry, XPathConstants.NODE);
					} catch (XPathExpressionException e) {
						StreamsActivityProcessor.log.error(e.getMessage(), e);
						// Unlike the title step, a failure to read or parse the content removes
						// the entry, because it may list hidden fields.
						return removeEntry;
					}
					String content = contentNode.getTextContent();
					HtmlPage contentPage;
					try {
						contentPage = createHtmlPage(content, getEncoding(), getUrl());
					} catch (Exception e) {
						StreamsActivityProcessor.log.error(e.getMessage(), e);
						return removeEntry;
					}
					StringBuilder cmd = new StringBuilder();
					for (String fid : getHiddenFieldIds(titlePage)) {
						// One statement per hidden id; for example, ids {duedate, priority} give
						// two statements, each removing the parent of every matching span.
						cmd.append(String.format("jQuery('span.update_of_%s').parent().remove();", fid));
					}
					if (cmd.length() == 0) { // nothing to hide
						return doNothing;
					}
					Function<HtmlPage, Integer> getUpdatesCount = new Function<HtmlPage, Integer>() {
						public Integer apply(HtmlPage from) {
							// The cast relies on the jQuery length coming back from the script
							// engine as a Double.
							return ((Double) from.executeJavaScript("jQuery('li').length").getJavaScriptResult()).intValue();
						}
					};
					int initialUpdates = getUpdatesCount.apply(contentPage);
					StreamsActivityProcessor.log.trace(cmd.toString());
					contentPage.executeJavaScript(cmd.toString());
					int remainingUpdates = getUpdatesCount.apply(contentPage);
					// For example, 3 list items with 1 hidden leave 2, so the count is updated and
					// the text is rewritten; if all 3 were hidden, the entry is dropped.
					if (remainingUpdates == 0) { // remove all
						return removeEntry;
					} else if (remainingUpdates == initialUpdates) { // nothing have been removed
						return doNothing;
					} else {
						// save updated html into the title and the content
						titlePage.executeJavaScript(String.format("jQuery('span.fields_count').text(%s);", remainingUpdates));
						// Set as text, so serialization escapes the markup again, matching how the
						// feed carried it.
						titleNode.setTextContent(getPageContent(titlePage));
						contentNode.setTextContent(getPageContent(contentPage));
						return doNothing;
					}
				}
			};
		}

		private Set<String> getHiddenFieldIds(HtmlPage page) {
			Set<String> retval = new HashSet<String>();
			// Hidden fields are recomputed on each call for the current user and for the issue
			// named in the title's issue link.
			User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
			Issue issue = getIssueObject(page);
			List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
			for (FieldInfo field : hiddenFields) {
				retval.addAll(FieldsProvider.getProcessorPlugin(field).getFieldIds());
			}
			return retval;
		}

		private Issue getIssueObject(HtmlPage titlePage) {
			// The issue id comes from the rel attribute of a.issue-link; a missing or non-numeric
			// value throws and is handled by the per-entry catch in process.
			Long issueId = Long.parseLong(titlePage.executeJavaScript("jQuery('a.issue-link').attr('rel')").getJavaScriptResult().toString());
			return ComponentManager.getInstance().getIssueManager().getIssueObject(issueId);
		}

		private String getUrl() {
			return request.getRequestURL().toString();
		}

		@Override
		protected String getPageContent(HtmlPage page) {
			return page.executeJavaScript("jQuery('body').html();").getJavaScriptResult().toString();
		}

		@Override
		public Result process(String content, String encoding, HttpServletRequest request) {
			return Result.unmodified();
		}
	}

	private Result convertDocumentToResult(Document doc) throws TransformerException {
		Transformer transformer = TransformerCache.getIdentityXmlTransformer();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(stream);
		transformer.transform(new DOMSource(doc), result);
		// The identity transformer comes from the per-thread cache and serializes the DOM
		// unchanged.
		return new Result(new String(stream.toByteArray(), StandardCharsets.UTF_8)); // the transformer's output encoding
	}
}
