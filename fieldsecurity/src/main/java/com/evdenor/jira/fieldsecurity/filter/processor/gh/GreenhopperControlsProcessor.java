/*
 * Strips Greenhopper menus, tabs and issue actions from HTML pages for users without Greenhopper
 * access. It loads the response into a scriptable page, runs jQuery against it and serializes the
 * result back as the new body. Non-HTML responses and allowed users pass through unchanged.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.filter.processor.JQueryResponseFilterBase;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GreenhopperControlsProcessor extends JQueryResponseFilterBase {

    static Logger log = Logger.getLogger(GreenhopperControlsProcessor.class);

    public ResponseContentFilter.Result process(String content, String encoding, HttpServletRequest request) {
        try {
            // The response comes from the base class. A null content type makes startsWith throw,
            // and the catch below also leaves the response untouched.
            String contentType = response.getContentType();
            if (contentType.startsWith("text/html") == false) {
                // do not handle scripts, ajax, stylesheets, etc
                return ResponseContentFilter.Result.unmodified();
            }
        } catch (Exception e) {
            return ResponseContentFilter.Result.unmodified();
        }
        User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
        if (jfsManager.isGreenhopperAllowed(user)) {
            return ResponseContentFilter.Result.unmodified();
        }
        try {
            String url = request.getRequestURL().toString();
            // The page is built from the buffered content and the request URL, and the jQuery
            // calls below run inside it.
            HtmlPage page = createHtmlPage(content, encoding, url);
            StringBuilder cmd = new StringBuilder();
            // Each of these four calls removes the parent container of the matched element, so the
            // surrounding list item or tab goes too, not just the link.
            cmd.append("jQuery('#greenhopper_menu').parent().remove();");
            cmd.append("jQuery('#greenhopper-project-panel-tab-panel').parent().remove();");
            cmd.append("jQuery('#greenhopper-planningboard-operation.opsbar-operations').parent().remove();");
            cmd.append("jQuery('#greenhopper-taskboard-operation.opsbar-operations').parent().remove();");
            // These two calls run after the removals, so the first and last remaining ops-bar
            // links get the 'first' and 'last' classes even when a removed item held that
            // position.
            cmd.append("jQuery('#opsbar-opsbar-operations>li:first>a').addClass('first');");
            cmd.append("jQuery('#opsbar-opsbar-operations>li:last>a').addClass('last');");
            cmd.append("jQuery('a.issueaction-greenhopper-planningboard-operation').remove();");
            cmd.append("jQuery('a.issueaction-greenhopper-taskboard-operation').remove();");
            // All the removal commands run as one script, in the order they were appended.
            page.executeJavaScript(cmd.toString());
            // move the navigation and footer out of the quick links block
            page.executeJavaScript("if (jQuery('#quicklinks:has(div.footer)').length) { "
                + " jQuery('#primary,#secondary').insertAfter('#quicklinks');"
                + "  jQuery('#jira_request_timing_info,div.footer').insertAfter('#main-content');}");
            return new ResponseContentFilter.Result(getPageContent(page));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new ResponseContentFilter.Result(ErrorPageProvider.getErrorPage(ex));
        }
    }
}
