package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Filters the move issue pages; the posted values of hidden and read-only fields
 * are dropped by the request filter of IssueConvertProcessor
 */
public class IssueMoveProcessor extends IssueConvertProcessor {

	static Logger log = Logger.getLogger(IssueMoveProcessor.class);

	@Override
	public Result process(String content, String encoding,
			HttpServletRequest request) {
		String issueId = request.getParameter("id");
		if (issueId == null)
			return new Result(content);
		try {
			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);
			User user = ComponentManager.getInstance()
					.getJiraAuthenticationContext().getLoggedInUser();
			Issue issue = ComponentManager.getInstance().getIssueManager()
					.getIssueObject(Long.parseLong(issueId));
			List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(
					user, issue);
			for (FieldInfo field : hiddenFields) {
				String cmd = FieldsProvider.getProcessorPlugin(field).getIssueMoveCommand();
				log.trace(cmd);
				page.executeJavaScript(cmd);
			}
			content = getPageContent(page);
			return new Result(content);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}
}
