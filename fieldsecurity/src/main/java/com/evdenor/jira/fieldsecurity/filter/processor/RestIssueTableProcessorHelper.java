/*
 * Runs an HTML issue table through IssueNavigatorHtmlProcessor and returns the filtered markup,
 * read back as the body's inner HTML through jQuery in the processed page.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

public class RestIssueTableProcessorHelper {
    public static String filterHtmlIssueTable(String htmlTable) throws Exception {
		// A null table gives null; otherwise the fragment is parsed as UTF-8 with no request.
		if (htmlTable == null)
	    	return null;
		
		IssueNavigatorHtmlProcessor p = new IssueNavigatorHtmlProcessor();
		HtmlPage page = p.getProcessedPage(htmlTable, "UTF-8",	null);
		String html = page.executeJavaScript("jQuery('body').html();")
				  		  .getJavaScriptResult().toString();

		return html.trim();
    }
}
