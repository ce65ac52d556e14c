package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filters response content on base of jfs plugin settings.
 * 
 * TODO: changefrom RequestFilter to ResponseFilter
 * 
 */
public abstract class ResponseContentFilterBase implements ResponseContentFilter {

    /**
     * FieldSecurityManager to get settings and check user permissions
     */
    protected FieldSecurityManager jfsManager;

    /**
     * Null until setResponse() is called.
     */
    protected HttpServletResponse response;

    public ResponseContentFilterBase() {
      // Looked up from the OSGi container once per instance, when it is constructed.
      jfsManager = ComponentManager.getOSGiComponentInstanceOfType(
          FieldSecurityManager.class);
    }
    
    /**
     * TODO: Must return request processor if used.
     * 
     * @return
     */
    public RequestContentFilter getRequestFilter() {
      // Pairs with hasRequestFilter() returning false; a subclass that supplies a request filter
      // must override both.
      return null;
    }

    /**
     * Default implementation always returns false
     * @return
     */
    public boolean hasRequestFilter() {
      return false;
    }
    
    public void setResponse(final HttpServletResponse response) {
      this.response = response;
    }

    public abstract Result process(String content, String encoding, HttpServletRequest request);

}
