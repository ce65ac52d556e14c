/*
 * Chains two response filters over the same bulk-edit output: first the bulk-edit details rewrite,
 * then the issue navigator rewrite on its result. It also registers a request filter that trims
 * the posted actions.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class BulkEditDetailsValidationProcessor extends JQueryResponseFilterBase {

	static Logger log = Logger.getLogger(BulkEditDetailsValidationProcessor.class);

	public BulkEditDetailsValidationProcessor() {
	}

	@Override
	public Result process(String content, String encoding,
			HttpServletRequest request) {
		long start = System.currentTimeMillis();
		Result res = new BulkEditDetailsProcessor().process(content, encoding,
				request);
		// Works on the first filter's content, so an error page produced there is passed on to the
		// second filter.
		res = new IssueNavigatorHtmlProcessor().process(res.getContent(), encoding, request);
		log.debug("took "+(System.currentTimeMillis() - start)+" millis");
		return res;
	}

	@Override
	public RequestContentFilter getRequestFilter() {
		return new BulkEditDetailsValidationRequestProcessor();
	}

	@Override
	public boolean hasRequestFilter() {
		return true;
	}
}
