// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.web.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** The base of JIRA's webwork actions: the results, errors and redirects the host dispatches on. */
public class JiraWebActionSupport {
	protected final Logger log = Logger.getLogger(getClass());

	private final List<String> errorMessages = new ArrayList<String>();
	private final Map<String, String> errors = new LinkedHashMap<String, String>();
	private String redirect;

	public String doDefault() throws Exception {
		return "input";
	}

	protected String doExecute() throws Exception {
		return "success";
	}

	public User getLoggedInUser() {
		return ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
	}

	/** Redirects to the url, unless there are errors to show ("error"). */
	public String getRedirect(String url) {
		return hasAnyErrors() ? "error" : forceRedirect(url);
	}

	public String forceRedirect(String url) {
		redirect = url;
		return "none";
	}

	/** The url the action redirected to, or null. */
	public String getRedirectUrl() {
		return redirect;
	}

	public String getActionName() {
		return getClass().getSimpleName();
	}

	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	public boolean hasAnyErrors() {
		return !errorMessages.isEmpty() || !errors.isEmpty();
	}

	public Collection<String> getErrorMessages() {
		return errorMessages;
	}

	public Map<String, String> getErrors() {
		return errors;
	}
}
