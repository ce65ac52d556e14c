/*
 * Applies field security to SOAP traffic. The request is parsed to find the called method, and
 * each sub-filter whose appliesTo accepts that name may rewrite the request before it is handled
 * and the response after it. On the request side, the body is rebuilt only when a filter reports a
 * change. On the response side, the content is reparsed, each filter edits the body in place, and
 * the result is serialized back. WSDL fetches and calls with no matching filter pass through
 * untouched.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.filter.RequestWrapper;
import com.evdenor.jira.fieldsecurity.filter.processor.RequestContentFilter;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.MessageFactoryImpl;
import org.apache.log4j.Logger;

public class SoapResponseProcessor implements ResponseContentFilter {
	
	static Logger log = Logger.getLogger(SoapResponseProcessor.class);
	
	protected HttpServletResponse response;
	
	/**
	 * One Axis factory parses both requests and responses.
	 */
	protected MessageFactory factory = new MessageFactoryImpl();
	
	@Override
	public Result process(String content, String encoding, HttpServletRequest request) {
		
		long start = System.currentTimeMillis();
		
		// Any parameter starting with wsdl marks a service description fetch rather than a method
		// call.
		for (Object key : request.getParameterMap().keySet()) {
			if (key.toString().startsWith("wsdl")) {
				log.debug("wsdl request (" + key + ")");
				return Result.unmodified();
			}
		}
		
		try {
			RPCElement rpcEl = getRequestRPCElement(request);
			
			List<SoapResponseContentFilter> appliedFilters = getAppliedSubFilters(rpcEl);
			
			if (appliedFilters.size() == 0) {
				return Result.unmodified();
			}
			
			// The response text is encoded back into bytes with the given encoding and parsed as a
			// SOAP message.
			Message msg = (Message) factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(
					content.getBytes(encoding)));
			
			msg.saveChanges();
			
			SOAPBody soapBody;
			try {
				soapBody = msg.getSOAPBody();
			} catch (NullPointerException e) {
				return Result.unmodified();
			}
			
			for (SoapResponseContentFilter filter : appliedFilters) {
				filter.processSoapResponse(soapBody, rpcEl);
			}
			
			// The edited message is written with an XML declaration and replaces the original
			// content.
			msg.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
			SOAPPart soapPart = (SOAPPart) msg.getSOAPPart();
			StringWriter writer = new StringWriter();
			soapPart.writeTo(writer);
			
			content = writer.toString();
			
			
			log.debug("Time elapsed: " + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure replaces the response with an error page rather than the unfiltered
			// content.
			return new Result(ErrorPageProvider.getErrorPage(e));
		}
		
		return new Result(content);
	}
	
	private List<SoapResponseContentFilter> getAppliedSubFilters(RPCElement rpcEl) {
		List<SoapResponseContentFilter> appliedFilters = new ArrayList<SoapResponseContentFilter>();
		
		if (rpcEl == null) {
			return appliedFilters;
		}
		
		// The method name sets of these filters do not overlap, so at most one filter applies to a
		// call.
		List<SoapResponseContentFilterBase> subFilters = Arrays.asList(new SoapResponseContentFilterBase[] {
				// filters that change issue list
				new SoapIssueListFilter(),
				new SoapFieldListFilter(),
				// filters that change issue
				new SoapGetIssueFilter(),
				new SoapUpdateIssueFilter(),
				new SoapCreateIssueFilter()
		});
		
		String methodName = rpcEl.getMethodName();
		
		for (SoapResponseContentFilter filter : subFilters) {
			if (filter.appliesTo(methodName)) {
				appliedFilters.add(filter);
			}
		}
		
		return appliedFilters;
	}
	
	/**
	 * Parses the request body and returns its first RPC element, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	private RPCElement getRequestRPCElement(HttpServletRequest request) throws IOException, SOAPException {
		// Reads the request input stream; both the request and the response path call this.
		SOAPMessage reqMsg = factory.createMessage(new MimeHeaders(), request.getInputStream());
		
		reqMsg.saveChanges();
		
		SOAPBody reqBody;
		
		try {
			reqBody = reqMsg.getSOAPBody();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			return null;
		}
		
		Iterator<Object> iter = reqBody.getChildElements();
		RPCElement rpcEl = null;
		while (iter.hasNext()) {
			Object child = iter.next();
			
			if (!(child instanceof RPCElement)) {
				continue;
			}
			
			rpcEl = (RPCElement) child;
			break;
		}
		return rpcEl;
	}
	
	@Override
	public boolean hasRequestFilter() {
		return true;
	}
	
	@Override
	public RequestContentFilter getRequestFilter() {
		return new RequestContentFilter() {
			
			@Override
			public HttpServletRequest filter(HttpServletRequest request) {
				try {
					RPCElement rpcEl = getRequestRPCElement(request);
					
					if (rpcEl == null) {
						return request;
					}
					
					List<SoapResponseContentFilter> appliedFilters = getAppliedSubFilters(rpcEl);
					
					boolean modified = false;
					
					for (SoapResponseContentFilter filter : appliedFilters) {
						// Each filter runs before the ||, so all applied filters get their turn.
						modified = filter.processSoapRequest(rpcEl) || modified;
					}
					
					if (!modified) {
						return request;
					}
					
					// The envelope holding the edited RPC element is serialized with the request's
					// character encoding, or UTF-8 when none is set, and handed on as the new body
					// through a RequestWrapper.
					org.apache.axis.message.SOAPBody body = (org.apache.axis.message.SOAPBody) rpcEl.getParentElement();
					
					SOAPEnvelope env = body.getEnvelope();
					
					ByteArrayOutputStream buff = new ByteArrayOutputStream();
					buff.write(env.getAsString().getBytes(request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8"));
					
					RequestWrapper retval = new RequestWrapper(request);
					retval.setBuffer(buff);
					return retval;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// the request goes on with no content rather than unfiltered
					((RequestWrapper) request).setBuffer(new ByteArrayOutputStream());
					return request;
				}
			}
		};
	}
	
	@Override
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	
}
