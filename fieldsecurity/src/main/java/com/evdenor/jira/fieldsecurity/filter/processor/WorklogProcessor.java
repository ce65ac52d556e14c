/*
 * Rewrites a worklog HTML page for the current user. It finds the issue from the request or the
 * page. For every field that is hidden or read-only for that user on that issue, it runs the field
 * plugin's worklog jQuery command on the page and returns the resulting body HTML. Without an
 * issue the content passes through unchanged, and any failure yields an error page.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.htmlunit.corejs.javascript.Undefined;

import org.apache.log4j.Logger;

public class WorklogProcessor extends JQueryResponseFilterBase {
	static Logger log = Logger.getLogger(WorklogProcessor.class);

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
			List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
			for (FieldInfo field : hiddenFields) {
				String cmd = FieldsProvider.getProcessorPlugin(field).getWorklogCommand();
				// Plugins with no worklog command, whether null or empty, leave the page
				// untouched.
				if (cmd != null && cmd.length() > 0) {
					log.trace(cmd);
					page.executeJavaScript(cmd);
				}
			}
			content = getPageContent(page);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
		return new Result(content);
	}

	protected Issue getIssue(HtmlPage page, HttpServletRequest request) {
		// The request parameter wins; the page's input#id is consulted only when the parameter is
		// absent.
		String issueId = request.getParameter("id");
		if (issueId == null) {
			Object javaScriptResult = page.executeJavaScript("jQuery('input#id').val()").getJavaScriptResult();
			if (!(javaScriptResult instanceof Undefined)) // undefined: the page has no id input
				issueId = javaScriptResult.toString();
		}
		if (issueId != null) {
			IssueManager im = ComponentManager.getInstance().getIssueManager();
			// A non-numeric id throws NumberFormatException, which process turns into an error
			// page.
			return im.getIssueObject(Long.parseLong(issueId));
		}
		return null;
	}

}
