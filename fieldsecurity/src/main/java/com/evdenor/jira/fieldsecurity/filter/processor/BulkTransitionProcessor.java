/*
 * Rewrites the bulk-transition page so that fields restricted for the current user on any selected
 * issue or sub-task are handled by their plugins' bulk-transition scripts. The scripts run one by
 * one on an HtmlUnit copy of the page. Without a session bean the content is returned as it came,
 * and an exception becomes an error page. Posted data goes through the same request filter as bulk
 * edit, which strips restricted fields from 'actions'.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class BulkTransitionProcessor extends JQueryResponseFilterBase {

	private static Logger log = Logger.getLogger(BulkTransitionProcessor.class);

	public BulkTransitionProcessor() {
	}

	@Override
	public Result process(String content, String encoding,
			HttpServletRequest request) {
		try {
			BulkEditBean bean = BulkEditBean.getFromSession();
			if (bean == null) {
				log.warn("Bulk edit bean unexpectedly null. Perhaps session was lost (e.g. when URL used is different to base URL in General Configuration)?");
				return new Result(content);
			}

			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);

			User user = ComponentManager.getInstance()
					.getJiraAuthenticationContext().getLoggedInUser();

			// A union across issues: a field restricted on any one selected issue is treated on
			// the shared form.
			Set<FieldInfo> hiddenFields = new HashSet<FieldInfo>();
			for (Issue issue : bean.getSelectedIssuesIncludingSubTasks()) {
				hiddenFields.addAll(jfsManager.getHiddenAndReadOnlyFields(user,
						issue));
			}
			for (FieldInfo field : hiddenFields) {
				String cmd = FieldsProvider.getProcessorPlugin(field)
						.getBulkTransitionCommand();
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

	@Override
	public RequestContentFilter getRequestFilter() {
		// The same filter as bulk edit details, so only the 'actions' parameter of a POST is
		// trimmed.
		return new BulkEditDetailsValidationRequestProcessor();
	}

	@Override
	public boolean hasRequestFilter() {
		return true;
	}
}
