/*
 * Handles the issue-convert page for the single issue named by the 'id' request parameter. On the
 * response, each field hidden or read-only for the current user gets its plugin's convert script
 * run on an HtmlUnit copy of the page. Without an id the page is returned unchanged, and any
 * exception yields an error page. On POST, its request filter makes each such field's parameters
 * read as empty. getCommand chooses which plugin script runs and can be overridden.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class IssueConvertProcessor extends JQueryResponseFilterBase {

	static Logger log = Logger.getLogger(IssueConvertProcessor.class);
	/**
	 * Looked up once in the constructor and shared by the response path and the anonymous request
	 * filter.
	 */
	private IssueManager issueManager;

	public IssueConvertProcessor() {
		super();
		issueManager = ComponentManager.getInstance().getIssueManager();
	}

	@Override
	public Result process(String content, String encoding,
			HttpServletRequest request) {
		String issueId = request.getParameter("id");
		// Without an id there is no issue to judge the fields against.
		if (issueId == null)
			return new Result(content);
		try {
			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);
			User user = ComponentManager.getInstance()
					.getJiraAuthenticationContext().getLoggedInUser();
			// Long.parseLong throws on a non-numeric id, which ends in the error page.
			Issue issue = issueManager.getIssueObject(Long.parseLong(issueId));
			List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(
					user, issue);
			for (FieldInfo field : hiddenFields) {
				String cmd = getCommand(FieldsProvider.getProcessorPlugin(field));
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

	/**
	 * An override point: a subclass can supply another plugin command while reusing the rest of
	 * process.
	 */
	protected String getCommand(FieldProcessorPlugin plugin) {
		return plugin.getIssueConvertCommand();
	}

	@Override
	public RequestContentFilter getRequestFilter() {
		return new RequestContentFilter() {
			@Override
			public HttpServletRequest filter(HttpServletRequest request) {
				if (!"POST".equals(request.getMethod())) {
					return request;
				}

				return new HttpServletRequestWrapper(request) {
					@Override
					public String[] getParameterValues(String name) {
						long start = System.currentTimeMillis();
						// Read from the original request. The issue lookup and the restricted-id
						// set are rebuilt on every parameter call.
						String issueId = request.getParameter("id");
						if (issueId == null) {
							log.warn("issueId is unexpectedly null.");
							// Without an id nothing is filtered, and the value passes through.
							return super.getParameterValues(name);
						}
						FieldSecurityManager jfsManager = ComponentManager
								.getOSGiComponentInstanceOfType(FieldSecurityManager.class);

						User user = ComponentManager
								.getInstance()
								.getJiraAuthenticationContext()
								.getLoggedInUser();
						Issue issue = issueManager
								.getIssueObject(Long.parseLong(issueId));

						Set<String> hiddenFieldIds = new HashSet<String>();
						List<FieldInfo> hiddenFields = jfsManager
								.getHiddenAndReadOnlyFields(user, issue);
						for (FieldInfo field : hiddenFields) {
							Collection<String> fieldIds = FieldsProvider
									.getProcessorPlugin(field).getFieldIds();
							hiddenFieldIds.addAll(fieldIds);
						}

						String msg = "took " + (System.currentTimeMillis() - start) + " millis for "
								+ name;
						// For example, a restricted field mapping to id 'priority' makes
						// getParameterValues("priority") return an empty array, never null.
						if (hiddenFieldIds.contains(name)) {
							log.debug(msg + ": denied");
							return new String[0];
						}
						log.debug(msg + ": allowed");
						return super.getParameterValues(name);
					}
				};
			}
		};
	}

	@Override
	public boolean hasRequestFilter() {
		return true;
	}
}
