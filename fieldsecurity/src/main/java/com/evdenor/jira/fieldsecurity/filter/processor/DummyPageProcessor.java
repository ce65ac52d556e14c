/*
 * A response filter that returns the page content exactly as it received it.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import javax.servlet.http.HttpServletRequest;

public class DummyPageProcessor extends ResponseContentFilterBase 
{
	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		return new Result(content);
	}
}
