// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.velocity;

import java.util.Map;

import org.apache.velocity.exception.VelocityException;

public interface VelocityManager {
	String getEncodedBody(String templateDirectory, String template, String encoding, Map params) throws VelocityException;

	String getEncodedBodyForContent(String content, String baseurl, Map contextParameters) throws VelocityException;
}
