// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.rpc.exception;

public class RemoteAuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteAuthenticationException(String message) {
		super(message);
	}
}
