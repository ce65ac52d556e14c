/*
 * Per-method SOAP filter: appliesTo selects it by method name; the other two edit the request or
 * response in place.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import javax.xml.soap.SOAPBody;

import org.apache.axis.message.RPCElement;

public interface SoapResponseContentFilter {
	
	void processSoapResponse(SOAPBody soapResponseBody, RPCElement rpcRequestElement);
	
	boolean processSoapRequest(RPCElement rpcElement);
	
	boolean appliesTo(String methodName);
	
	
}
