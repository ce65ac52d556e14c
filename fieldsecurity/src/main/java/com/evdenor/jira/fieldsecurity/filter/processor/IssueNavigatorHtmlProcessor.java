/*
 * Removes the cells of hidden fields from the issue navigator's result table. process builds the
 * page through getProcessedPage and serializes it, or returns the error page when anything throws.
 * getProcessedPage reads an issue id from each row id. For each issue it asks jfsManager which
 * fields are hidden from the user on that issue, then runs each field plugin's navigator command
 * on the page. When presetUser is set, it is used for every row instead of the logged-in user.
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

import net.sourceforge.htmlunit.corejs.javascript.NativeArray;

import org.apache.log4j.Logger;

/**
 * Filters the issue table of the issue navigator: the cells of hidden fields in each issue row
 */
public class IssueNavigatorHtmlProcessor extends JQueryResponseFilterBase {

	static Logger log = Logger.getLogger(IssueNavigatorHtmlProcessor.class);

	// the user to judge for instead of the logged-in one (e.g. a mail recipient)
	private User presetUser;

	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		// Any failure gives the error page rather than unfiltered content, including a row id that
		// is not a number.
		try {
			HtmlPage page = getProcessedPage(content, encoding, request);
			return new Result(getPageContent(page));
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}

	/**
	 * request may be null; the configured base URL then serves as the page address.
	 */
	public HtmlPage getProcessedPage(String html, String encoding, HttpServletRequest request) throws Exception {
		String url = request == null
				? ComponentManager.getInstance().getApplicationProperties().getDefaultBackedString("jira.baseurl")
				: request.getRequestURL().toString();
		HtmlPage page = createHtmlPage(html, encoding, url);
		User user = presetUser != null ? presetUser
				: ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
		IssueManager im = ComponentManager.getInstance().getIssueManager();
		// Collects the part of each row id after its prefix as a JavaScript array; a row with id
		// issuerow10000 yields 10000.
		NativeArray rowIds = (NativeArray) page.executeJavaScript(
				"jQuery('tr[id^=issuerow]').map(function(){ return this.id.substring('issuerow'.length); }).toArray();")
				.getJavaScriptResult();
		for (Object rowId : rowIds) {
			Long issueId = Long.valueOf(rowId.toString());
			Issue issue = im.getIssueObject(issueId);
			// Hidden fields are decided per issue, so different rows can lose different cells.
			List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
			for (FieldInfo field : hiddenFields) {
				// The plugin builds the command from the issue id; it is logged at trace level and
				// then run on the page.
				String cmd = FieldsProvider.getProcessorPlugin(field).getIssueNavigatorHtmlCommand(issueId);
				log.trace(cmd);
				page.executeJavaScript(cmd);
			}
		}
		return page;
	}

	public void setPresetUser(User presetUser) {
		this.presetUser = presetUser;
	}
}
