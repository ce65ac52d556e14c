/*
 * Filters the request body of a REST issue transition, not its response, so a user cannot set
 * fields that are hidden or read-only for them. hasRequestFilter reports true and getRequestFilter
 * supplies the filter. The filter matches POSTs to /rest/api/<version>/issue/<key>/transition and
 * parses the JSON body. It removes from "fields" every id of the fields jfsManager reports as
 * hidden or read-only for the logged-in user. It then hands on a RequestWrapper holding the
 * rewritten bytes. process returns responses as they are.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONObject;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.filter.RequestWrapper;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RestApiIssueTransitionProcessor extends ResponseContentFilterBase {
    static Logger log = Logger.getLogger(RestApiIssueTransitionProcessor.class);

    @Override
    public RequestContentFilter getRequestFilter() {
	return new RequestContentFilter() {

	    @Override
	    public HttpServletRequest filter(HttpServletRequest httpReq) {
		// Only a POST carries a transition body; other methods pass through untouched.
		if (!httpReq.getMethod().equals("POST"))
		    return httpReq;
		    
		try {
		    String uri = httpReq.getRequestURI();
		    
		    // check the given URI
		    Pattern p = Pattern.compile("/rest/api/[^/]+/issue/([^/]*)/transition");
		    // The group captures whatever lies between issue/ and /transition. For example,
		    // /rest/api/2/issue/ABC-1/transition yields ABC-1. Because find() is used, a context
		    // path before /rest still matches.
		    Matcher m = p.matcher(uri);
		    if (!m.find())
			return httpReq;

		    String key = m.group(1);
		    IssueManager issueManager = ComponentManager.getInstance().getIssueManager();

		    // check if the issue exists
		    Issue issue = issueManager.getIssueObject(key);
		    // An unknown key leaves the request as it came, with its body not yet read.
		    if (issue == null)
			return httpReq;

		    String encoding = httpReq.getCharacterEncoding() != null ? httpReq.getCharacterEncoding() : "UTF-8"; // JSON is UTF-8 unless told otherwise
		    StringWriter writer = new StringWriter();
		    // Reading consumes the original input stream, so the rewritten body has to travel in
		    // the wrapper's buffer.
		    IOUtils.copy(httpReq.getInputStream(), writer, encoding);

		    JSONObject req = new JSONObject(writer.toString());
		    if (!req.has("fields"))
			return httpReq;
	    
		    JSONObject jsonFields = req.getJSONObject("fields");

		    // obtain current user
		    User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();

		    // Read-only fields are stripped as well as hidden ones, because here the client is
		    // writing values, not reading them.
		    List<FieldInfo> fields = jfsManager.getHiddenAndReadOnlyFields(user, issue);

		    // remove all not permitted fields
		    for (FieldInfo f : fields) {
			FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(f);
			for (String id : plugin.getFieldIds()) {
			    jsonFields.remove(id);
			}
		    }

		    ByteArrayOutputStream buff = new ByteArrayOutputStream();
		    // The body is re-encoded with the same charset it was read with, so it still matches
		    // the request's declared encoding.
		    buff.write(req.toString().getBytes(encoding));
		    
		    RequestWrapper retval = new RequestWrapper(httpReq);
		    retval.setBuffer(buff);

		    return retval;
		} catch (Exception ex) {
		    log.error(ex.getMessage(), ex);
		    // the transition goes on with no content rather than unfiltered
		    ((RequestWrapper) httpReq).setBuffer(new ByteArrayOutputStream());
		    return httpReq;
		}
	    }
	};
    }
    
    @Override
    public boolean hasRequestFilter() {
	return true;
    }

    public Result process(String content, String encoding, HttpServletRequest req) {
	return new Result(content);
    }

}
