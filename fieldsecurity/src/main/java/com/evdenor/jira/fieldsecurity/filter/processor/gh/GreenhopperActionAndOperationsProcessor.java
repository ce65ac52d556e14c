/*
 * Hides Greenhopper entries from a JSON operations list for users who lack Greenhopper access. It
 * parses the body, keeps each entry in "operations" whose styleClass does not mention greenhopper,
 * and writes the object back.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilterBase;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GreenhopperActionAndOperationsProcessor extends ResponseContentFilterBase {

    static Logger log = Logger.getLogger(GreenhopperActionAndOperationsProcessor.class);

    public ResponseContentFilter.Result process(String content, String encoding, HttpServletRequest request) {
        User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
        // Users with Greenhopper access get the response untouched, and no JSON parsing happens.
        if (jfsManager.isGreenhopperAllowed(user)) {
            return ResponseContentFilter.Result.unmodified();
        }
        try {
            JSONObject obj = new JSONObject(content);
            JSONArray operations = obj.getJSONArray("operations");
            JSONArray newOperations = new JSONArray();
            for (int i = 0; i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
               // optString does not throw on a missing key, so an entry without a styleClass is
               // kept.
               if (!operation.optString("styleClass").contains("greenhopper")) {
                    newOperations.put(operation);
                }
            }
            // Replacing the array keeps every other top-level field of the original object.
            obj.put("operations", newOperations);
            return new ResponseContentFilter.Result(obj.toString());
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
            return new ResponseContentFilter.Result(content);
        }
    }
}
