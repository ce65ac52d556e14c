/*
 * Wraps a POSTed bulk-migrate request so that any parameter named after a field id the user may
 * not see or change reads as empty. Fields are judged for each selected issue against the target
 * project. Every getParameterValues call, whatever the name, reloads the session bean and
 * recomputes the restricted ids. Non-POST requests are returned as they are.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.BulkEditBean;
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

class BulkMigrateSetFieldsRequestProcessor implements RequestContentFilter {
	static Logger log = Logger.getLogger(BulkMigrateSetFieldsRequestProcessor.class);

	@Override
	public HttpServletRequest filter(HttpServletRequest request) {
		if (!"POST".equals(request.getMethod())) {
			return request;
		}

		return new HttpServletRequestWrapper(request) {
			@Override
			public String[] getParameterValues(String name) {
				long start = System.currentTimeMillis();
				BulkEditBean bean = BulkEditBean.getFromSession();
				if (bean == null) {
					log.warn("Bulk edit bean is unexpectedly null. "
							+ "Perhaps session was lost (e.g. when URL used is different to base URL "
							+ "in General Configuration)?");
					// Without the bean every parameter reads as empty, not only the restricted
					// ones.
					return new String[0];
				}

				FieldSecurityManager jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
				JiraAuthenticationContext authCtx = ComponentManager.getInstance().getJiraAuthenticationContext();
				ProjectManager pm = ComponentManager.getInstance().getProjectManager();
				User user = authCtx.getLoggedInUser();
				// The target project is looked up from the bean's target id on every call.
				Project targetProject = pm.getProjectObj(bean.getTargetPid());

				// Ids are kept as strings so the check below is a plain lookup by parameter name.
				Set<String> hiddenFieldIds = new HashSet<String>();
				for (Issue issue : bean.getSelectedIssuesIncludingSubTasks()) {
					List<FieldInfo> issueHiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue, targetProject);
					for (FieldInfo field : issueHiddenFields) {
						Collection<String> fieldIds = FieldsProvider
								.getProcessorPlugin(field).getFieldIds();
						hiddenFieldIds.addAll(fieldIds);
					}
				}

				String msg = "took "+(System.currentTimeMillis() - start)+" millis for "+name;
				// A denied parameter gives an empty array rather than null. For example, if
				// duedate is restricted on one of five issues, getParameterValues("duedate")
				// returns [] for the whole migration.
				if (hiddenFieldIds.contains(name)) {
				    log.debug(msg+": denied");
					return new String[0];
				}
                log.debug(msg+": allowed");
				return super.getParameterValues(name);
			}
		};
	}
}
