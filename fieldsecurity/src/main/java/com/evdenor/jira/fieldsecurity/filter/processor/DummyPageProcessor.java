package com.evdenor.jira.fieldsecurity.filter.processor;

import javax.servlet.http.HttpServletRequest;

public class DummyPageProcessor extends ResponseContentFilterBase 
{
	@Override
	public Result process(String page, String encoding, HttpServletRequest requests) {
		return new Result(page);
	}
}
