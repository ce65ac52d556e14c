/*
 * Answers Greenhopper REST calls from users without Greenhopper access with a JSON error object
 * and HTTP status 503, instead of the real data. Allowed users get the original response.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilterBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GreenhopperRestApiProcessor extends ResponseContentFilterBase {

    static Logger log = Logger.getLogger(GreenhopperRestApiProcessor.class);

    public ResponseContentFilter.Result process(String content, String encoding, HttpServletRequest request) {
        User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
        if (jfsManager.isGreenhopperAllowed(user)) {
            return ResponseContentFilter.Result.unmodified();
        }
        JSONObject obj = new JSONObject();
        try {
            // The message is stored under "errorMessages" as a single string.
            obj.put("errorMessages", "You can not use this gadget due to security limitations.");
        } catch (JSONException e) {
            // If the put fails, the error is only logged and an empty JSON object is still sent.
            log.error(e.getMessage(), e);
        }
        // The two-argument Result also sets the status code, here 503.
        return new ResponseContentFilter.Result(obj.toString(), HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
}
