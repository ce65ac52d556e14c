// Stand-in for JIRA 4.4, which no registry serves: JIRA's JSON classes, handing on to org.json.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
