/*
 * Jira web action for the admin page that lists stored URIs and deletes or validates them. Each
 * command first checks that the logged-in user has ADMINISTER and returns the "login" result
 * otherwise. The delete, validate and delete-all commands call UriStorage and then redirect to
 * DBUtilityAction.jspa, so reloading the page does not repeat the command.
 */
package com.evdenor.jira.fieldsecurity.persistence.web;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.evdenor.jira.fieldsecurity.persistence.UriStorage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DBUtilityAction extends JiraWebActionSupport {

	private PermissionManager permissionManager;
	private UriStorage uriStorage;

	public DBUtilityAction(PermissionManager permissionManager,
			UriStorage uriStorage) {
		this.permissionManager = permissionManager;
		this.uriStorage = uriStorage;
	}

	public String doDelete() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				getLoggedInUser())) {
			return "login";
		}
		// Deleting a URI that is not stored returns early inside UriStorage, so it still just
		// redirects.
		uriStorage.deleteUri(getUri());
		return getRedirect("DBUtilityAction.jspa");
	}

	/**
	 * Read by the page view, with no permission check of its own. Returns a sorted copy in natural
	 * String order, leaving the storage's collection untouched.
	 */
	public List<String> getAllURIs() {
		List<String> uris = new LinkedList<String>(uriStorage.getStoredUris());
		Collections.sort(uris);
		return uris;
	}

	public String doValidateURIs() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				getLoggedInUser())) {
			return "login";
		}
		uriStorage.validateUris();
		return getRedirect("DBUtilityAction.jspa");
	}

	/**
	 * Deletes all stored URIs
	 */
	public String doDeleteAllURIs() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				getLoggedInUser())) {
			return "login";
		}
		uriStorage.deleteAllUris();
		return getRedirect("DBUtilityAction.jspa");
	}

	@Override
	public String doDefault() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				getLoggedInUser())) {
			return "login";
		}
		return super.doDefault();
	}

	@Override
	protected String doExecute() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				getLoggedInUser())) {
			return "login";
		}
		return super.doExecute();
	}

	/**
	 * Filled through setUri from the request parameter before doDelete runs.
	 */
	private String uri;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

}
