/*
 * Replaces the whole response with a rendered access-denied page when the logged-in user is not
 * allowed to use Greenhopper. Allowed users get the response unchanged.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.velocity.VelocityManager;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilterBase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

public class GreenhopperActionsProcessor extends ResponseContentFilterBase {

    static Logger log = Logger.getLogger(GreenhopperActionsProcessor.class);

    public ResponseContentFilter.Result process(String content, String encoding, HttpServletRequest request) {
        JiraAuthenticationContext auth = ComponentManager.getInstance().getJiraAuthenticationContext();
        User user = auth.getLoggedInUser();
        if (jfsManager.isGreenhopperAllowed(user)) {
            return ResponseContentFilter.Result.unmodified();
        }

        // The map starts empty; getDefaultVelocityParams adds the standard JIRA template values
        // for the current authentication context.
        Map<String, Object> params = new HashMap<String, Object>();
        VelocityManager vm = ComponentManager.getInstance().getVelocityManager();
        try {
            // The template is rendered in the response's encoding, so the replacement body matches
            // the charset the response is declared with.
            String html = vm.getEncodedBody("templates/plugin/pages/", "greenhopper-denied.vm", encoding,
                    JiraVelocityUtils.getDefaultVelocityParams(params, auth));
            return new ResponseContentFilter.Result(html);
        } catch (VelocityException e) {
            log.error(e.getMessage(), e);
            return new ResponseContentFilter.Result(e.getMessage());
        }
    }
}
