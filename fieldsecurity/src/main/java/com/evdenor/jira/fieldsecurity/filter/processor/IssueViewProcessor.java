/*
 * Removes hidden fields from the single-issue view. process finds the issue with getIssue and asks
 * jfsManager which fields the logged-in user may not see on it. It runs each field plugin's view
 * command on the parsed page and then serializes the page. When no issue is found, the page goes
 * out unchanged; any exception gives the error page.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraKeyUtils;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Filters the view issue page (/browse/KEY-1, ViewIssue.jspa): the hidden fields and their history
 */
public class IssueViewProcessor extends JQueryResponseFilterBase {
	static Logger log = Logger.getLogger(IssueViewProcessor.class);

	@Override
	public Result process(String content, String encoding, HttpServletRequest request)
	{
		try {
			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);
			User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
			Issue issue = getIssue(page, request);
			if (issue == null) {
				log.debug("'issue' is null, returning unmodified content");
				return new Result(content);
			}
			List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
			for (FieldInfo field : hiddenFields) {
				String cmd = FieldsProvider.getProcessorPlugin(field).getIssueViewCommand();
				log.trace(cmd);
				page.executeJavaScript(cmd);
			}
			content = getPageContent(page);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
		return new Result(content);
	}

	/**
	 * Looks the issue up by the id parameter first, then by the key parameter, then by the last
	 * path segment, and last by the key text shown on the page.
	 */
	protected Issue getIssue(HtmlPage page, HttpServletRequest request) {
		IssueManager im = ComponentManager.getInstance().getIssueManager();
		String issueId = request.getParameter("id");
		if (issueId != null) {
			// A non-numeric id throws NumberFormatException, which process turns into the error
			// page.
			return im.getIssueObject(Long.parseLong(issueId));
		}
		String key = request.getParameter("key");
		if (key == null) {
			String uri = request.getRequestURI();
			// For /jira/browse/DEMO-12, the text after the last slash gives DEMO-12.
			key = uri.substring(uri.lastIndexOf('/') + 1);
		}
		// When the text is not a valid key, the key is read from the page's a#key-val element
		// instead; for /secure/ViewIssue.jspa the segment would be ViewIssue.jspa.
		if (!JiraKeyUtils.validIssueKey(key)) {
			key = page.executeJavaScript("jQuery('a#key-val').text()").getJavaScriptResult().toString();
		}
		// If this lookup yields null, process passes the page through unchanged.
		return im.getIssueObject(key);
	}

}
