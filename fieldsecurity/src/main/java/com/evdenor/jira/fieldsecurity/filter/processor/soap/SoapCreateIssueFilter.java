/*
 * Filters createIssue and createIssueWithSecurityLevel calls: the submitted issue loses its hidden
 * and read-only fields before the server handles it, and the inherited response handling then
 * removes hidden fields from the returned value.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.log4j.Logger;

public class SoapCreateIssueFilter extends SoapGetIssueFilter {
	
	private static Logger log = Logger.getLogger(SoapCreateIssueFilter.class);
	
	@Override
	public boolean appliesTo(String methodName) {
		return Arrays.asList(new String[] {
				"createIssue",
				"createIssueWithSecurityLevel"
		}).contains(methodName);
	}
	
	@Override
	public boolean processSoapRequest(RPCElement rpcRequestElement) {
		
		User user = null;
		try {
			user = getUserByRequest(rpcRequestElement);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
		// The issue being created is the second RPC parameter, after the token; false from here
		// leaves the request as sent.
		MessageElement issue = rpcRequestElement.getChildElement(new QName("in1"));
		
		return filterIssueElement(user, issue.getRealElement(), true);
	}
}
