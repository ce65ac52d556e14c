package com.evdenor.jira.fieldsecurity.filter.processor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filters response content
 * 
 */
public interface ResponseContentFilter {

  /**
   * Returns processed response content.
   * 
   * @param content
   *          - html content of response
   * @param encoding
   *          - the encoding of response
   * @param request
   *          - the request
   * @return
   */
  Result process(String content, String encoding, HttpServletRequest request);

  /**
   * True if filter have request processor.
   * 
   * @return
   */
  boolean hasRequestFilter();

  /**
   * Returns request filter if hasRequestFilter() == true. null otherwise.
   * 
   * @return
   */
  RequestContentFilter getRequestFilter();

  void setResponse(HttpServletResponse response);

  /**
   * Holds information for process's filter output. If result of filter does not
   * need to be changed use unmodified() here. Setting status &gt; 0 is request to
   * new status code
   * 
   * 
   */
  public static class Result {

    /**
     * Defaults: empty content, no status change, and content that may be modified.
     */
    private String content = "";
    private int status = -1;
    private boolean unmodified = false;

    public Result(final String content) {
      this.content = content;
    }

    public Result(final String content, final int status) {
      this(content);
      this.status = status;
    }

    public String getContent() {
      return content;
    }

    /**
     * 
     * @return if not hasStatus() returns -1
     */
    public int getStatus() {
      return status;
    }

    public boolean hasStatus() {
      // Only a positive status counts. The default -1 and a 0 both keep the response's own status.
      if (status > 0)
        return true;
      return false;
    }

    /**
     * Sets filter to return unmodified response
     * 
     * @param unmodified
     */
    public void setUnmodified(final boolean unmodified) {
      this.unmodified = unmodified;
    }

    /**
     * Returns Result with unmodified flag set to true
     * 
     * @return
     */
    public static Result unmodified() {
      // Content is null here, so callers must check isUnmodified() before using getContent().
      Result result = new Result(null);
      result.setUnmodified(true);
      return result;
    }

    /**
     * If isUnmodified() returns true calling code should not modify response
     * content
     * 
     * @return true if response content was not changed
     */
    public boolean isUnmodified() {
      return unmodified;
    }

  }

}
