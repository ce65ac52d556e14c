/*
 * Removes hidden fields from the issue returned by getIssue and getIssueById, and supplies the
 * issue-level filtering its subclasses reuse. The user comes from the request token.
 * filterIssueElement finds the issue by its key child, or the project by its project child when no
 * issue matches. It then asks the field security manager which fields to drop and lets each
 * field's processor plugin remove its own parts of the element.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.log4j.Logger;

class SoapGetIssueFilter extends SoapResponseContentFilterBase {
	
	private static Logger log = Logger.getLogger(SoapGetIssueFilter.class);
	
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
			
			// The returned issue is the first child of each response RPC element; getRealElement
			// resolves it when it is sent as a reference.
			MessageElement issueEl = (MessageElement) rpcEl.getChildren().get(0);
			
			
			filterIssueElement(user, issueEl.getRealElement(), false);
		}
	}
	
	/**
	 * Removes the fields hidden from the user (and, if requested, the read-only ones) from the issue element.
	 * 
	 * @param user
	 * @param issueEl
	 * @param includeReadOnly
	 * @return true if the element was modified
	 */
	protected boolean filterIssueElement(User user, MessageElement issueEl, boolean includeReadOnly) {
		MessageElement keyEl = issueEl.getChildElement(new QName("key"));
		
		IssueManager im = ComponentManager.getInstance().getIssueManager();
		
		Issue issue = im.getIssueObject(keyEl.getValue());
		
		List<FieldInfo> hiddenFields;
		// When the key resolves to no issue, the project key selects the rules and the manager
		// receives a null issue.
		if (issue == null) {
			MessageElement prjEl = issueEl.getChildElement(new QName("project"));
			
			ProjectManager pm = ComponentManager.getInstance().getProjectManager();
			
			Project p = pm.getProjectObjByKey(prjEl.getValue());
			if (p == null) {
				log.warn("'issue' and 'project' are null, returning unmodified content");
				return false;
			}
			
			if (includeReadOnly) {
				 hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, null, p);
			} else {
				hiddenFields = jfsManager.getHiddenFields(user, null, p);
			}
			
		} else {
			
			if (includeReadOnly) {
				hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
			} else {
				hiddenFields = jfsManager.getHiddenFields(user, issue);
			}
			
		}
		
		boolean modified = false;
		for (FieldInfo field : hiddenFields) {
			// The plugin call sits left of || so every plugin runs; the other order would skip the
			// remaining plugins after the first change.
			modified = FieldsProvider.getProcessorPlugin(field).filterSoapIssueElement(issueEl) || modified;
		}
		
		return modified;
	}
	
	@Override
	public boolean appliesTo(String methodName) {
		return Arrays.asList(new String[] {
				"getIssue",
				"getIssueById"
		}).contains(methodName);
	}

	@Override
	public boolean processSoapRequest(RPCElement rpcEl) {
		// Read methods leave the request alone, and false tells the processor not to rebuild it.
		return false;
	}
	
}
