/*
 * Wraps a POSTed bulk edit so that the 'actions' parameter never lists a field the user may not
 * see or change on any selected issue. Only getParameterValues for 'actions' is intercepted; other
 * parameters and non-POST requests pass through unchanged. The restricted set is recomputed from
 * the session's bulk edit bean on each call.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

class BulkEditDetailsValidationRequestProcessor implements RequestContentFilter {
	static Logger log = Logger.getLogger(BulkEditDetailsValidationRequestProcessor.class);

	@Override
	public HttpServletRequest filter(HttpServletRequest request) {
		if (!"POST".equals(request.getMethod())) {
			return request;
		}

		return new HttpServletRequestWrapper(request) {
			@Override
			public String[] getParameterValues(String name) {
				if ("actions".equals(name)) {
					long start = System.currentTimeMillis();
					BulkEditBean bean = BulkEditBean.getFromSession();
					if (bean == null) {
						log.warn("Bulk edit bean is unexpectedly null. "
								+ "Perhaps session was lost (e.g. when URL used is different to base URL "
								+ "in General Configuration)?");
						// With no bean there is no issue list to check against, so no action is
						// allowed at all.
						return new String[0];
					}

					FieldSecurityManager jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);

					String[] values = super.getParameterValues(name);
					if (values == null) return values; // no field ticked: JIRA says so itself
					// Copied into an ArrayList because the list from Arrays.asList is fixed-size,
					// and the removeAll below would throw UnsupportedOperationException on it.
					List<String> valuesList = new ArrayList<String>(Arrays.asList(values));

					User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
					Set<FieldInfo> hiddenFields = new HashSet<FieldInfo>();
					for (Issue issue : bean.getSelectedIssuesIncludingSubTasks()) {
						hiddenFields.addAll(jfsManager.getHiddenAndReadOnlyFields(user, issue));
					}
					for (FieldInfo field : hiddenFields) {
						Collection<String> fieldIds = FieldsProvider.getProcessorPlugin(field).getFieldIds();
						// One plugin may map to several parameter ids. For example, actions
						// [summary, duedate] with duedate restricted on one selected issue leaves
						// [summary].
						valuesList.removeAll(fieldIds);
					}
					log.trace("took "+(System.currentTimeMillis() - start)+" millis");
					return valuesList.toArray(new String[] {});
				} else {
					return super.getParameterValues(name);
				}
			}
		};
	}
}
