/*
 * A servlet filter that lets the configured page processors inspect and rewrite responses. init
 * looks up the settings, manager, URI storage and processor registry from the OSGi container, and
 * doFilter uses them on each request. A request passes through untouched when the feature is
 * disabled or unlicensed, when the processor lookup throws, or when every matched processor is a
 * DummyPageProcessor. With no processor at all, the request is either passed or blocked according
 * to the settings and may be recorded. Otherwise the request body and the response are buffered,
 * request filters are applied, the chain runs, and each processor rewrites the captured content in
 * turn before the result is written to the real response.
 */
package com.evdenor.jira.fieldsecurity.filter;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.DebugUtils;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.ProcessorManager;
import com.evdenor.jira.fieldsecurity.filter.processor.DummyPageProcessor;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.persistence.UriStorage;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.licensing.LicenseState;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FieldSecurityFilter implements Filter {
	static Logger log = Logger.getLogger(FieldSecurityFilter.class);

	private FieldSecuritySettings jfsSettings;
	private FieldSecurityManager jfsManager;
	private UriStorage storage;
	private ProcessorManager jfsProcessors;

	/**
	 * doFilter relies on these fields, so init must have run first.
	 */
	public void init(FilterConfig config) throws ServletException {
		jfsSettings = ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
		storage = ComponentManager.getOSGiComponentInstanceOfType(UriStorage.class);
		jfsProcessors = ComponentManager.getOSGiComponentInstanceOfType(ProcessorManager.class);
	}

	public void destroy() {

	}

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		// if disabled || unlicensed => do nothing
		if (jfsSettings.isDisabled()) {
			log.debug("JFS is disabled via settings");
			chain.doFilter(request, response);
			return;
		}
		if (jfsManager.isValidLicense() == LicenseState.NONE) {
			log.debug("No JFS valid license found; JFS disabled");
			chain.doFilter(request, response);
			return;
		}

		// get all processors in order to check if URL is processable
		List<ResponseContentFilter> processors;
		final HttpServletRequest req = (HttpServletRequest) request;
		try {
			// A lookup error fails open: the request continues down the chain unfiltered.
			processors = jfsProcessors.getPageProcessors(req.getRequestURI(), req.getContextPath());
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
			chain.doFilter(request, response);
			return;
		}
		
		// no processor for this URL => pass or block it, optionally store it
		if (processors.size() == 0) {
			// Blocking here just means not calling the chain, so nothing downstream produces a
			// body.
			if (!jfsSettings.isBlockUnknownURLs()) // easy via chain, no need to process content
				chain.doFilter(request, response);
			else
				log.debug(String.format("Blocking URL '%s'", req.getRequestURI()));
			if (jfsSettings.isStoreUnknownURLs())
				storeUnknownUri(req.getRequestURI(), req.getContextPath(), response.getContentType());
			return;
		}

		// A single non-dummy processor is enough to force the buffered path.
		boolean allDummy = true;
		for (final ResponseContentFilter proc : processors) {
			if (!(proc instanceof DummyPageProcessor)) {
				allDummy = false;
				break;
			}
		}

		if (allDummy) {
			// nothing to do here
			// skip all the content wrapping & processing
			chain.doFilter(request, response);
			return;
		}

		// wrap both request & response; proceed to the next step in chain
		CharResponseWrapper responseWrap;
		HttpServletRequest requestWrap;
		// RequestWrapper reads the entire request body in its constructor, so an IOException can
		// surface here, before the chain runs.
		requestWrap = new RequestWrapper((HttpServletRequest) request);
		responseWrap = new CharResponseWrapper((HttpServletResponse) response);
		// Request filters are applied in processor order, each wrapping the result of the previous
		// one.
		for (final ResponseContentFilter proc : processors) {
			if (proc.hasRequestFilter()) {
				log.debug("Applying REQUEST filter "+proc.getClass());
				requestWrap = proc.getRequestFilter().filter(requestWrap);
			}
		}

		chain.doFilter(requestWrap, responseWrap);
		
		// process response content
		responseWrap.getWriter().flush();
		String content = responseWrap.toString();
		DebugUtils.dumpResponseContentToFile(content, true);

		boolean responseModified = false;
		if (content.trim().length() > 0) { // it can be just HTTP 200 OK without body; don't process it
			// Each processor receives the content as the previous one left it, and a later status
			// overwrites an earlier one.
			for (final ResponseContentFilter proc : processors) {
				proc.setResponse(responseWrap);
				final ResponseContentFilter.Result result = proc.process(content, responseWrap.getCharacterEncoding(), requestWrap);
				if (result.isUnmodified())
					continue;
				content = result.getContent();
				if (result.hasStatus())
					((HttpServletResponse) response).setStatus(result.getStatus());
				responseModified = true; // can't stop; need to apply other filters
			}
		}

		DebugUtils.dumpResponseContentToFile(content, false);
		if (responseModified) {
			// Modified content is re-encoded with the response's declared character encoding.
			response.getOutputStream().write(content.getBytes(responseWrap.getCharacterEncoding()));
		} else {
			// Unmodified output is copied byte for byte, with no decode and re-encode round trip.
			response.getOutputStream().write(responseWrap.toByteArray());
		}
	}

	private void storeUnknownUri(String uri, String contextPath, String contentType) {
		storage.addUri(uri);
	}
}
