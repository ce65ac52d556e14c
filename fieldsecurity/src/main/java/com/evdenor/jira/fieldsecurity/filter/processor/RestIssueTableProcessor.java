/*
 * Filters the HTML issue table embedded in a JSON REST response. process parses the body and
 * passes its "table" string through RestIssueTableProcessorHelper, then writes the result back.
 * Bodies without "table" give Result.unmodified(). Any failure, a parse error included, replaces
 * the body with the page from ErrorPageProvider.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.jira.util.json.JSONObject;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

public class RestIssueTableProcessor extends ResponseContentFilterBase {
    static Logger log = Logger.getLogger(RestIssueTableProcessor.class);

    /**
     * JAXB mapping of the issue-table payload: the HTML table plus paging, URL, title and
     * description fields.
     */
    @XmlRootElement
    public static class IssueTable {
		@XmlElement
		public String table;
		@XmlElement
		public int displayed;
		@XmlElement
		public int startIndex;
		@XmlElement
		public int total;
		@XmlElement
		public int end;
		@XmlElement
		public int page;
		@XmlElement
		public int pageSize;
		@XmlElement
		public String url;
		@XmlElement
		public String title;
		@XmlElement
		public String description;
    }

    public Result process(String content, String encoding,
			  HttpServletRequest request) {
		try {
			JSONObject obj = new JSONObject(content);

	    	if (!obj.has("table"))
				return Result.unmodified();

	    	String table = RestIssueTableProcessorHelper.filterHtmlIssueTable(obj.getString("table"));

	    	obj.put("table", table);

	    	return new Result(obj.toString());
		} catch (Exception ex) {
	    	log.error(ex.getMessage(), ex);

	    	return new Result(ErrorPageProvider.getErrorPage(ex));
	    }
    }
}
