package com.evdenor.jira.fieldsecurity;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.standin.StandInPlugin;
import com.evdenor.jira.fieldsecurity.filter.RequestWrapper;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.SingleUserCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Starts the stand-in JIRA from the sample data (stubs/src/main/resources/jira-sample.json) in a fresh JIRA home
 * and enables the plug-in from its own atlassian-plugin.xml, as the host does. One start per test class
 * (surefire runs each class in its own JVM, since the plug-in keeps its state in statics as in JIRA).
 */
public final class StandInFixture {
	public static StandInJira jira;
	public static StandInPlugin plugin;

	public static StandInJira start() throws Exception {
		// Tests without their own JIRA version run against 4.4.1.
		return start("4.4.1");
	}

	/** Starts with the given JIRA version in place of the sample's. */
	public static StandInJira start(String jiraVersion) throws Exception {
		// Only the first call in a JVM installs anything. Later calls return the same instance and
		// ignore jiraVersion, so a class that needs another version must run in its own JVM.
		if (jira == null) {
			JSONObject data = new JSONObject(new String(StandInJira.class.getResourceAsStream("/jira-sample.json").readAllBytes(),
					StandardCharsets.UTF_8));
			// The version is written into the sample before install, so anything that reads the
			// JIRA version sees this one.
			data.put("version", jiraVersion);
			// A new temporary home for every install, so nothing carries over from an earlier run.
			File home = Files.createTempDirectory("jira-home").toFile();
			jira = new StandInJira(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)), home);
			jira.install();
			plugin = new StandInPlugin("/atlassian-plugin.xml");
			plugin.enable();
		}
		return jira;
	}

	public static User user(String name) {
		return jira.getUserObject(name);
	}

	public static void login(String name) {
		StandInJira.setLoggedInUser(name == null ? null : user(name));
	}

	public static FieldSecurityManager manager() {
		return ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
	}

	/**
	 * The scheme of the field-hiding tests, on project DEMO: "Secret notes" (customfield_10001), Assignee and
	 * Time Tracking are hidden from tester, "Budget" (customfield_10000) is read-only for tester; everyone else
	 * may read and write them all.
	 */
	public static FieldSecurityScheme hidingScheme() {
		// The nanoTime suffix gives every call its own scheme name.
		FieldSecurityScheme scheme = manager().createScheme("Hiding " + System.nanoTime(), "");
		for (String fieldId : new String[] {"customfield_10001", "assignee", "timetracking", "customfield_10000"}) {
			FieldSecurityRestriction restriction = scheme.createRestriction(new FieldInfo(fieldId));
			Condition tester = SingleUserCondition.createInstance(restriction, "tester");
			// Budget is the only field tester may still read. Write is denied on all four.
			boolean readOnly = fieldId.equals("customfield_10000");
			tester.setAllow(readOnly);
			tester.setAllowWrite(false);
			// Goes to the head of the restriction's conditions, ahead of any it already has.
			restriction.addConditionToHead(tester);
		}
		// Project 10000 is DEMO, the project the javadoc names.
		manager().setSchemeForProject(jira.getProjectObj(10000L), scheme);
		return scheme;
	}

	/** What FieldSecurityFilter does past its licence check: the request filters, the page, then each processor. */
	public static class Processed {
		public HttpServletRequest request;
		public String content;
		/**
		 * Stays -1 unless some processor's result carries a status.
		 */
		public int status = -1;
	}

	public static Processed process(HttpServletRequest request, String contentType, String content) throws Exception {
		Processed result = new Processed();
		StandInJira.setRequest(request);
		ProcessorManager processors = ComponentManager.getOSGiComponentInstanceOfType(ProcessorManager.class);
		result.request = new RequestWrapper(request);
		// The same list drives both passes below. All request filters run before any processor
		// sees content, so each processor gets the fully filtered request.
		java.util.List<ResponseContentFilter> list = processors.getPageProcessors(request.getRequestURI(), request.getContextPath());
		for (ResponseContentFilter proc : list) {
			if (proc.hasRequestFilter()) {
				// Each filter wraps the result of the one before it, in list order.
				result.request = proc.getRequestFilter().filter(result.request);
			}
		}
		result.content = content;
		for (ResponseContentFilter proc : list) {
			// Every processor gets its own response with the given content type.
			proc.setResponse(Requests.response(contentType));
			ResponseContentFilter.Result r = proc.process(result.content, "UTF-8", result.request);
			// An unmodified result leaves content and status as the earlier processors left them.
			if (r.isUnmodified()) {
				continue;
			}
			result.content = r.getContent();
			if (r.hasStatus()) {
				// If several processors set a status, the last one wins.
				result.status = r.getStatus();
			}
		}
		return result;
	}
}
