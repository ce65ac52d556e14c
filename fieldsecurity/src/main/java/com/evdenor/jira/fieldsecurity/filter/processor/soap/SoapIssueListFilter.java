/*
 * Removes hidden fields from every issue in the arrays returned by the filter, JQL and text search
 * methods, reusing the per-issue filtering of its parent; requests pass through as sent.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPBody;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.log4j.Logger;

public class SoapIssueListFilter extends SoapGetIssueFilter {
	
	private static Logger log = Logger.getLogger(SoapIssueListFilter.class);
	
	@Override
	public void processSoapResponse(SOAPBody soapResponseBody, RPCElement rpcRequestElement) {
		User user = null;
		
		try {
			user = getUserByRequest(rpcRequestElement);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		}
		
		List<RPCElement> rpcElements = getResponseRpcElements(soapResponseBody);
		
		for (RPCElement rpcEl : rpcElements) {

			// Each response RPC element holds the returned array as its first child, and each
			// array item is one issue, possibly sent by reference.
			MessageElement issuesEl = (MessageElement) rpcEl.getChildren().get(0);

			List<MessageElement> issueElements = toMessageElementList(issuesEl.getChildren());

			for (Iterator iterator = issueElements.iterator(); iterator.hasNext();) {
				MessageElement issueEl = (MessageElement) iterator.next();
				
				
				
				// Only hidden fields are removed here; read-only fields stay in the results.
				filterIssueElement(user, issueEl.getRealElement(), false);
			}
		}

		
	}
	
	@Override
	public boolean appliesTo(String methodName) {
		return Arrays.asList(new String[] {
						"getIssuesFromFilter",
						"getIssuesFromFilterWithLimit",
						"getIssuesFromJqlSearch",
						"getIssuesFromTextSearch",
						"getIssuesFromTextSearchWithLimit",
						"getIssuesFromTextSearchWithProject"
		}).contains(methodName);
	}
}
