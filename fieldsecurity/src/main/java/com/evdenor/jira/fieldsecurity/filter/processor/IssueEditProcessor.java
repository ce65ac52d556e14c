/*
 * Rewrites the issue edit page; processPage can also be applied to an already built HtmlUnit page.
 * Restricted fields are found for the issue being edited or, when none is found, for the project
 * given by 'pid'. Each such field's plugin edit script is then run on the page. The issue comes
 * from the 'id' parameter or the key shown on the page, and the project from the 'pid' parameter
 * or the page's pid input. Any exception in process yields an error page.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.htmlunit.corejs.javascript.Undefined;

import org.apache.log4j.Logger;

public class IssueEditProcessor extends JQueryResponseFilterBase {


	static Logger log = Logger.getLogger(IssueEditProcessor.class);
	public IssueEditProcessor() {
		super();
	}

	@Override
	public Result process(String content, String encoding,
			HttpServletRequest request) {
		try {
			String url = request.getRequestURL().toString();
			HtmlPage page = createHtmlPage(content, encoding, url);
			// Only for the release named by _4_2. It moves the elements after the attachment
			// container, and those after its parent, out of their nested wrappers before the field
			// scripts run.
			if (JiraVersionUtils.JiraVersion._4_2.thisOnly()) {
				long millis = System.currentTimeMillis();
				page.executeJavaScript("(function() {" +
						"var div_att = jQuery('#attachment_div');" +
						"var p1 = div_att.parent();"+
						"var p2 = p1.parent();"+
						"var p3 = p2.parent();"+
						"div_att.nextAll().insertAfter(p2);"+
						"p1.nextAll().insertAfter(p3);"+
				"}());");
				log.trace("JFSSUP-14 workaround took "+ (System.currentTimeMillis() - millis));
			}
			page = processPage(page, request);
			content = getPageContent(page);
			return new Result(content);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new Result(ErrorPageProvider.getErrorPage(ex));
		}
	}

    public HtmlPage processPage(HtmlPage page, HttpServletRequest request) {
        User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
        Issue issue = getIssue(page, request);
        List<FieldInfo> hiddenFields;
        // With no issue, fields are judged by project alone with a null issue. With neither an
        // issue nor a project, the page is returned as it was.
        if (issue == null) {
            Project p = getProject(page, request);
            if (p == null) {
                log.debug("'issue' and 'pid' both are null, returning unmodified content");
                return page;
            } else {
                hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, null, p);
            }
        } else {
            hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
        }
        for (FieldInfo field : hiddenFields) {
            String cmd = FieldsProvider.getProcessorPlugin(field).getIssueEditCommand();
            log.trace(cmd);
            page.executeJavaScript(cmd);
        }
        return page;
    }
	private Project getProject(HtmlPage page, HttpServletRequest request) {
	    String pid = null;
	    // A null request is allowed, in which case only the page is consulted.
	    if (request != null) {
            pid = request.getParameter("pid");
        }
	    if (pid == null) {
            Object javaScriptResult = page.executeJavaScript("$('input[name=pid]').val()").getJavaScriptResult();
            // jQuery's val() gives undefined when no pid input exists, which is treated as no
            // project.
            if (!(javaScriptResult instanceof Undefined)) {
                pid = javaScriptResult.toString();
            }
	    }
        if (pid == null) {
            return null;
        }
        ProjectManager pm = ComponentManager.getInstance().getProjectManager();
        // A non-numeric pid makes parseLong throw; called from process, that turns into the error
        // page.
        return pm.getProjectObj(Long.parseLong(pid));
    }

    @Override
	public RequestContentFilter getRequestFilter() {
		return new IssueEditRequestProcessor();
	}

	@Override
	public boolean hasRequestFilter() {
		return true;
	}

    /**
     * Prefers the 'id' parameter, then the issue key text on the page, whose link selector depends
     * on the release. Empty text means no issue.
     */
    protected Issue getIssue(HtmlPage page, HttpServletRequest request) {
        IssueManager im = ComponentManager.getInstance().getIssueManager();
	    if (request != null) {
	        String issueId = request.getParameter("id");
	        if (issueId != null) {
	            return im.getIssueObject(Long.parseLong(issueId));
	        }
	    }
	    String key = null;
		if (JiraVersionUtils.JiraVersion._4_0.thisOrBefore()) {
			key = page.executeJavaScript("$('a[id^=\"issue_key\"]').text()").getJavaScriptResult().toString();
		} else {
			key = page.executeJavaScript("$('a#key-val').text()").getJavaScriptResult().toString();
		}
		if (key != null && key.length() > 0) {
			return im.getIssueObject(key);
		}
        return null;
    }
}
