/*
 * Checks a timesheet report returned as JSON. The "html" member is loaded into a page, and the
 * issues linked from it are checked against the hidden-field rules for the timesheet report. The
 * JSON is returned unchanged when the check passes; otherwise the results area is replaced by a
 * message and the rewritten HTML is put back into the JSON.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TimesheetJsonResponseContentFilter extends ResponseContentFilterBase {
	private static Logger log = Logger.getLogger(TimesheetJsonResponseContentFilter.class);

	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		try {
			JSONObject json = new JSONObject(content);
			// The fragment is wrapped in html and body so it parses as a full page that jQuery can
			// query.
			String html = "<html><body>" + json.getString("html") + "</body></html>";
			ReportProcessor p = new ReportProcessor();
			String url = request.getRequestURL().toString();
			HtmlPage page = p.createHtmlPage(html, encoding, url);
			List<Issue> issues = p.getIssuesByHrefs(page);
			boolean isAllowed = p.validateAgainstHiddenFields(issues, "jira-timesheet-plugin:report");
			if (isAllowed) {
				return new Result(content);
			} else {
				// The message replaces the div.results-wrap contents, and the body HTML then
				// overwrites only the "html" key, keeping the other JSON keys.
				String message = p.buildHtmlMessage(null);
				page.executeJavaScript("jQuery('div.results-wrap').html('" + message + "')");
				json.put("html", page.executeJavaScript("jQuery('body').html();").getJavaScriptResult().toString());
				return new Result(json.toString());
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// Malformed JSON or any failure while checking gives an error page instead of the
			// report.
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}

}
