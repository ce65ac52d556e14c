package com.evdenor.jira.fieldsecurity.filter.processor;

import javax.servlet.http.HttpServletRequest;

/**
 * Filters request content
 * 
 */
public interface RequestContentFilter {
  
    /**
     * Returns processed request.
     * 
     * @param request
     *          - interceptor for javax.servlet.http.HttpServletRequest 
     * @return
     */
   HttpServletRequest filter(HttpServletRequest request);
  
}
