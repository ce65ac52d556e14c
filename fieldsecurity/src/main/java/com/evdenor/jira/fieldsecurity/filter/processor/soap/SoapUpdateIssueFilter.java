/*
 * Strips hidden and read-only fields from the values sent with updateIssue and
 * progressWorkflowAction, and the inherited response handling treats the returned value as an
 * issue and removes its hidden fields. The user comes from the token and the issue from the key in
 * the second parameter. The values come from the parameter whose index the methods map gives.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.log4j.Logger;

class SoapUpdateIssueFilter extends SoapGetIssueFilter {
	
	private static Logger log = Logger.getLogger(SoapUpdateIssueFilter.class);
	
	// method name -> index of the request parameter holding the field values
	protected static Map<String, Integer> methods = new HashMap<String, Integer>();
	static {
		methods.put("progressWorkflowAction", 3);
		methods.put("updateIssue", 2);
	}
	
	@Override
	public boolean appliesTo(String methodName) {
		return methods.keySet().contains(methodName);
	}
	
	/**
	 * For example, updateIssue maps to 2, so values come from in2, and progressWorkflowAction maps
	 * to 3. Call this only for names that appliesTo accepts, since unboxing a missing entry throws
	 * NullPointerException.
	 */
	private int getFieldsParamNum(String methodName) {
		return methods.get(methodName);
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
		
		MessageElement keyEl = rpcRequestElement.getChildElement(new QName("in1"));
		
		IssueManager im = ComponentManager.getInstance().getIssueManager();
		
		Issue issue = im.getIssueObject(keyEl.getValue());
		
		if (issue == null) {
			log.warn("'issue' is null, returning unmodified content");
			return false;
		}
		
		String methodName = rpcRequestElement.getMethodName();
		
		MessageElement fields = rpcRequestElement.getChildElement(new QName("in"
				+ getFieldsParamNum(methodName)));
		
		List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
		// Each descriptor expands into its field ids, matched against every value's id child.
		Set<String> hiddenFieldIds = new HashSet<String>();
		for (FieldInfo field : hiddenFields) {
			hiddenFieldIds.addAll(FieldsProvider.getProcessorPlugin(field).getFieldIds());
		}
		
		boolean modified = false;
		
		List<MessageElement> fieldElements = toMessageElementList(fields.getChildren());
		
		for (Iterator iterator = fieldElements.iterator(); iterator.hasNext();) {
			MessageElement field = (MessageElement) iterator.next();
			MessageElement realField = field.getRealElement();
			
			String fieldId = realField.getChildElement(new QName("id")).getValue();
			
			if (hiddenFieldIds.contains(fieldId)) {
				// The real element holds the content, so it is removed first; the referring
				// element follows when the value was sent by reference.
				removeElement(realField);
				if (field != realField) // an inline value is its own real element
					removeElement(field);
				modified = true;
			}
		}
		
		return modified;
	}
}
