/*
 * Removes fields the current user may not see from a REST issue response before it reaches the
 * client. process parses the body as JSON and passes bodies without a "key" through as they are.
 * Otherwise it loads the issue by key and asks the inherited jfsManager for the fields hidden from
 * the logged-in user. It then deletes every JSON id those fields map to from the "fields" object.
 * On a JSON parse error the original content is returned.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RestApiIssueProcessor extends ResponseContentFilterBase {
    static Logger log = Logger.getLogger(RestApiIssueProcessor.class);
    private IssueManager issueManager = ComponentManager.getInstance()
						       .getIssueManager();

    public Result process(String content, String encoding,
			  HttpServletRequest request) {
	try {
	    JSONObject issueObject = new JSONObject(content);

	    // this is not an issue-related call
	    if (!issueObject.has("key")) {
		return new Result(content);
	    }

	    String key = issueObject.getString("key");
	    // getJSONObject throws JSONException when "fields" is absent, which ends in the catch
	    // below.
	    JSONObject jsonFields = issueObject.getJSONObject("fields");

	    // obtain current user
	    Issue issue = issueManager.getIssueObject(key);
	    User user = ComponentManager.getInstance()
			.getJiraAuthenticationContext().getLoggedInUser();

	    // find all hidden fields for given issue
	    List<FieldInfo> fields = jfsManager.getHiddenFields(user, issue);

	    // remove all not permitted fields
	    for (FieldInfo f : fields) {
		// One hidden field can map to several JSON ids through its processor plugin, so each id
		// the plugin lists is removed.
		FieldProcessorPlugin p = FieldsProvider.getProcessorPlugin(f);
		for (String id : p.getFieldIds()) {
		    jsonFields.remove(id);
		}
	    }

	    // The parsed object is re-serialised rather than edited as text, so the output stays valid
	    // JSON.
	    return new Result(issueObject.toString());
	} catch (JSONException e) {
	    log.error(e.getMessage(), e);
	    return new Result(content);
	}
    }
}
