/*
 * Removes hidden fields from printable issue and search pages. The page is loaded into an HtmlUnit
 * page, and ReportProcessor finds the issues from the links the page contains. For each issue,
 * every field hidden from the logged-in user is removed by running its plugin's print-view
 * command. The result is the serialized page, or the error page when any step throws.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.AssigneeProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Filters the printable views of an issue and of a search: the hidden fields of each issue linked on the page
 */
public class IssuePrintViewProcessor extends JQueryResponseFilterBase {
	static Logger log = Logger.getLogger(IssuePrintViewProcessor.class);

	@Override
	public Result process(String content, String encoding, HttpServletRequest request)
	{
		// A missing request or a failed lookup throws inside this block, so it yields the error
		// page rather than the page as it came.
		try {
			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);
			User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
			List<Issue> issues = new ReportProcessor().getIssuesByHrefs(page);
			for (Issue issue : issues) {
				List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
				for (FieldInfo field : hiddenFields) {
					FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
					String cmd = plugin.getIssuePrintViewCommand(issue);
					// For the assignee, the sub-task command is appended to the same script, so
					// both parts run in one executeJavaScript call.
					if (plugin instanceof AssigneeProcessorPlugin) // the issue's row in a sub-tasks table
						cmd += ((AssigneeProcessorPlugin) plugin).getIssuePrintViewSubTaskCommand(issue);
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

}
