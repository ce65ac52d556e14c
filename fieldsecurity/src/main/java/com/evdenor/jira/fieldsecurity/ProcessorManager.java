/*
 * Returns the response content filters that apply to one request URI and context path.
 */
package com.evdenor.jira.fieldsecurity;

import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;

import java.util.List;

public interface ProcessorManager {
	List<ResponseContentFilter> getPageProcessors(String uri, String contextPath);
}
