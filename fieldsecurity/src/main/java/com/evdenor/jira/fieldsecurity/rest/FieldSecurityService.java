/*
 * REST resource under "fields" that tells an administrator which fields a named user cannot see on
 * a given issue. It checks the caller has ADMINISTER, looks up the issue by key and the user by
 * name, and asks FieldSecurityManager for that user's hidden fields. The reply is JSON with a
 * "fields" array whose entries hold the fieldId and name of each hidden field.
 */
package com.evdenor.jira.fieldsecurity.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.util.OSUserConverter;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("fields")
public class FieldSecurityService {

	private FieldSecurityManager mgr;

	private UserUtil userUtil = ComponentManager.getInstance().getUserUtil();

	private IssueManager issueManager = ComponentManager.getInstance()
			.getIssueManager();

	private PermissionManager permissionManager = ComponentManager
			.getInstance().getPermissionManager();

	public FieldSecurityService() {
		// The manager is looked up once per instance as an OSGi component.
		mgr = ComponentManager
				.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{issueKey}/hidden")
	public Response getHiddenFields(@PathParam("issueKey") String issueKey,
			@QueryParam("user") String userName) throws JSONException {

		User currentUser = ComponentManager.getInstance()
				.getJiraAuthenticationContext().getLoggedInUser();
		if (!permissionManager.hasPermission(Permissions.ADMINISTER,
				currentUser)) {
			// Non-administrators get an empty 403 here, while ConfigService throws
			// NotAuthorisedWebException instead.
			return Response.status(Status.FORBIDDEN).build();
		}

		Issue issue = issueManager.getIssueObject(issueKey);
		// The same 404 is returned for an unknown issue and for an unknown user below, so the
		// client cannot tell which lookup failed.
		if (issue == null) {
			return Response.status(Status.NOT_FOUND).build();
		}

		User user = userUtil
				.getUserObject(userName);
		if (user == null) {
			return Response.status(Status.NOT_FOUND).build();
		}

		// Converted to the OSUser type that FieldSecurityManager takes.
		final List<FieldInfo> hiddenFields = mgr.getHiddenFields(OSUserConverter.convertToOSUser(user),
				issue);
		JSONObject obj = new JSONObject().put(
				"fields",
				Collections2.transform(hiddenFields,
						new Function<FieldInfo, JSONObject>() {
							@Override
							public JSONObject apply(FieldInfo field) {
								try {
									return new JSONObject().put("fieldId",
											field.getFieldId()).put("name",
											field.getName());
								} catch (JSONException e) {
									e.printStackTrace();
									// A field whose JSON cannot be built appears as null in the
									// array instead of failing the whole reply.
									return null;
								}
							}
						}));
		// Pretty-prints with an indent of one space per nesting level.
		return Response.ok(obj.toString(1)).build();
	}
}
