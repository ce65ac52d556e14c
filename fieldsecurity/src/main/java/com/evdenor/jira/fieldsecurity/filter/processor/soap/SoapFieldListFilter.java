/*
 * Trims the field lists returned by getFieldsForEdit and getFieldsForAction so they omit fields
 * hidden or read-only for the caller on the issue named in the request. The request gives the
 * user, through its token, and the issue key. The field security manager turns these into field
 * descriptors, and their processor plugins expand them into the ids matched against each entry's
 * id child. Requests pass through unchanged.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.log4j.Logger;

class SoapFieldListFilter extends SoapResponseContentFilterBase {
	
	private static Logger log = Logger.getLogger(SoapFieldListFilter.class);
	
	@Override
	public boolean appliesTo(String methodName) {
		return Arrays.asList(new String[]{ "getFieldsForEdit", "getFieldsForAction" }).contains(methodName);
	}
	
	@Override
	public void processSoapResponse(SOAPBody soapResponseBody, RPCElement rpcRequestElement) {
		
		User user = null;
		
		try {
			user = getUserByRequest(rpcRequestElement);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		}
		
		// The second request parameter carries the issue key; the first is the token.
		MessageElement keyEl = (MessageElement) rpcRequestElement.getChildren().get(1);
		
		IssueManager im = ComponentManager.getInstance().getIssueManager();
		
		Issue issue = im.getIssueObject(keyEl.getValue());
		
		if (issue == null) {
			log.warn("'issue' is null, returning unmodified content");
			return;
		}

		List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
		
		// One descriptor can stand for several ids, so the ids are pooled in a set before
		// matching.
		Set<String> hiddenFieldIds = new HashSet<String>();
		for (FieldInfo field : hiddenFields) {
			hiddenFieldIds.addAll(FieldsProvider.getProcessorPlugin(field).getFieldIds());
		}
		
		List<RPCElement> rpcElements = getResponseRpcElements(soapResponseBody);
		
		for (RPCElement rpcEl : rpcElements) {
			MessageElement retValEl = (MessageElement) rpcEl.getChildren().get(0);
			
			// Iterating a copied list lets entries be removed from the element during the loop.
			List<MessageElement> retValElements = toMessageElementList(retValEl.getChildren());
			
			for (Iterator iterator = retValElements.iterator(); iterator.hasNext();) {
				MessageElement fieldEl = (MessageElement) iterator.next();
				MessageElement fieldRealEl = fieldEl.getRealElement();
				
				String fieldId = fieldRealEl.getChildElement(new QName("id")).getValue();
				
				if (hiddenFieldIds.contains(fieldId)) {
					// getRealElement follows an href to the element holding the content, so both
					// the reference and its target are removed when they differ.
					removeElement(fieldEl);
					if (fieldRealEl != fieldEl) // an inline value is its own real element
						removeElement(fieldRealEl);
				}
			}
		}
		
	}
	
	@Override
	public boolean processSoapRequest(RPCElement rpcEl) {
		return false;
	}
	
}
