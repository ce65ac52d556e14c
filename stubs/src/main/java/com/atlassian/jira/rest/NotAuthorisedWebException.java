// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.rest;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

public class NotAuthorisedWebException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	public NotAuthorisedWebException() {
		super(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
