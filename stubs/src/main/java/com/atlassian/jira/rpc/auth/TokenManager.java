// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.rpc.auth;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemotePermissionException;

public interface TokenManager {
	User retrieveUserNoPermissionCheck(String token) throws RemoteAuthenticationException, RemotePermissionException;
}
