/*
 * Removes the "unresolved issues by assignee" fragment from a project page when the logged-in user
 * has the assignee field hidden in that project. The project key is read from the request URL, and
 * the body, either raw HTML or JSON whose "content" property holds HTML, is loaded into an
 * HtmlUnit page with jQuery. A script removes the fragment, and the page is serialized back in the
 * same form it arrived. setResponse must have been called before process, because the content type
 * is read from the shared response field.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.json.JSONObject;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Filters project view page
 * 
 */
public class ProjectViewProcessor extends JQueryResponseFilterBase {
  
  private static Logger log = Logger.getLogger(ProjectViewProcessor.class);

  @Override
  public Result process(final String content, final String encoding, final HttpServletRequest request) {
    try {
      User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
      String url = request.getRequestURL().toString();
      // The key is the last path segment of the URL, e.g. ".../browse/ABC" gives "ABC".
      String projectKey = url.substring(url.lastIndexOf('/') + 1);
      ProjectManager pm = ComponentManager.getInstance().getProjectManager();
      Project p = pm.getProjectObjByKey(projectKey);
    
      // If the content type is null, startsWith throws and the catch below returns the error page.
      String contentType = response.getContentType();
      boolean isJson = false;
      HtmlPage page;
      if (contentType.startsWith("application/json")) {
        isJson = true;
        JSONObject obj = new JSONObject(content);
        String jsonContent = obj.getString("content");        
        page = createHtmlPage(jsonContent, encoding, url);
        
      }
      else {
        page = createHtmlPage(content, encoding, url);
      }
      
      List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, null, p);
      boolean modified = false;
      for(FieldInfo field : hiddenFields) {
        // TODO: fix ASAP with introducing FieldProcessorPlugin. Use result to make js code
        if (field.getFieldId().equals("assignee")) {
          String cmd = "(function() {" +
            "var o = jQuery('#fragunresolvedissuesbyassignee');" +
            "if (o.length) { o.remove(); return true; }" +
            "else { return false; } " +
            "})()";
          // The script returns true only when the fragment existed and was removed, so modified
          // reflects whether the page actually changed.
          modified = (Boolean) page.executeJavaScript(cmd).getJavaScriptResult();
        }
      }
      
      if (modified) {
        if (isJson) {
          // The original JSON is parsed again so every other property is kept, and only "content"
          // is replaced by the head and body markup joined together.
          JSONObject obj = new JSONObject(content); // the response's other properties stay
          // TODO: is there better way to get both html and window variable?
          String cmd = "jQuery('head').html() + jQuery('body').html()";
          String html = page.executeJavaScript(cmd).getJavaScriptResult().toString();
          obj.put("content", html);
          return new Result(obj.toString());
        }
        
        return new Result(getPageContent(page));
        
      }
      
      // If nothing was removed, the caller keeps the original body untouched.
      return Result.unmodified();

    }
    catch (Exception ex) { // May be error occured on createHtmlPage
      // A parse failure, a bad JSON body or a script error all end here and are shown as an error
      // page.
      log.error(ex.getMessage(), ex);
      return new Result(ErrorPageProvider.getErrorPage(ex));
    }

  }
  
}
