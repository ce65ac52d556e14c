// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.velocity;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders templates from the classpath, and template text, with Velocity. */
public class JiraVelocityManager implements VelocityManager {
	private final JiraAuthenticationContext authenticationContext;
	private final VelocityEngine engine = new VelocityEngine();

	public JiraVelocityManager(JiraAuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
		engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
		engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		engine.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
		engine.init();
	}

	private VelocityContext context(Map params) {
		VelocityContext context = new VelocityContext(new HashMap<Object, Object>(params));
		context.put("authcontext", authenticationContext);
		return context;
	}

	@Override
	public String getEncodedBody(String templateDirectory, String template, String encoding, Map params) throws VelocityException {
		StringWriter writer = new StringWriter();
		engine.getTemplate(templateDirectory + template, encoding).merge(context(params), writer);
		return writer.toString();
	}

	@Override
	public String getEncodedBodyForContent(String content, String baseurl, Map contextParameters) throws VelocityException {
		VelocityContext context = context(contextParameters);
		context.put("baseurl", baseurl);
		StringWriter writer = new StringWriter();
		engine.evaluate(context, writer, "content", content);
		return writer.toString();
	}
}
