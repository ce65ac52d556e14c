// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.security;

public class Permissions {
	public static final int ADMINISTER = 0;
}
