/*
 * Shared helpers for the SOAP filters: resolving the caller from the request token, collecting RPC
 * elements from a response body, narrowing child lists to message elements and detaching elements.
 * Each instance fetches the field security manager at construction for subclasses to query.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemotePermissionException;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPBody;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;

public abstract class SoapResponseContentFilterBase implements SoapResponseContentFilter {
	
	protected FieldSecurityManager jfsManager = null;
	
	/**
	 * The processor builds new filters on each call, so this OSGi lookup runs for each use.
	 */
	public SoapResponseContentFilterBase() {
		jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
	}

	/**
	 * Resolves the user from the authentication token passed as the first request parameter.
	 */
	protected User getUserByRequest(RPCElement rpcRequestElement) throws RemoteAuthenticationException,
	                                                                     RemotePermissionException {
		// process request parameters
		
		MessageElement tokenEl = (MessageElement) rpcRequestElement.getChildren().get(0);
		
		// The token is the first parameter of every handled method. It is resolved without a
		// permission check, and callers log any failure and leave the content unchanged.
		String token = tokenEl.getValue();
		
		TokenManager tm = ComponentManager.getComponentInstanceOfType(TokenManager.class);
		
		return tm.retrieveUserNoPermissionCheck(token);
	}
	
	@SuppressWarnings("unchecked")
	protected List<RPCElement> getResponseRpcElements(SOAPBody soapResponseBody) {
		List<RPCElement> rpcElements = new ArrayList<RPCElement>();
		
		// A null body gives an empty list, so callers loop zero times.
		if (soapResponseBody == null) {
			return rpcElements;
		}
		
		Iterator<Object> iter = soapResponseBody.getChildElements();
		while (iter.hasNext()) {
			Object child = iter.next();
			
			if (!(child instanceof RPCElement)) {
				continue;
			}
			
			rpcElements.add( (RPCElement) child);
		}
		return rpcElements;
	}
	
	@SuppressWarnings("unchecked")
	protected List<MessageElement> toMessageElementList(List<?> objects) {
		List<MessageElement> retval = new ArrayList<MessageElement>();
		
		if (objects == null) {
			return retval;
		}
		
		// Children that are not MessageElements are skipped.
		for (Object obj : objects) {
			if (obj instanceof MessageElement == false) {
				continue;
			}
			
			retval.add((MessageElement) obj);
		}
		
		return retval;
	}
	
	protected void removeElement(MessageElement el) {
		if (el == null) {
			return;
		}
		
		// A non-null element must have a parent, or this throws; null is ignored.
		el.getParentElement().removeChild(el);
	}
	
}
