/*
 * Serializable state of one condition: its class name, its allow flags and its free-form
 * properties. The properties map is synchronized for concurrent access.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElementWrapper;

public class ConditionBean extends AbstractBeanBase {

	/**
	 * JAXB needs a public no-arg constructor. A new bean starts with allowWrite true and allow
	 * false.
	 */
	@Deprecated
	public ConditionBean() {
		allowWrite = true;
	}

	private boolean allow;
	private boolean allowWrite;
	private String conditionClass;

	@XmlElementWrapper
	public Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public boolean isAllow() {
		return allow;
	}

	public void setConditionClass(String conditionClass) {
		this.conditionClass = conditionClass;
	}

	public String getConditionClass() {
		return conditionClass;
	}

	public boolean isAllowWrite() {
		return allowWrite;
	}

	public void setAllowWrite(boolean allowWrite) {
		this.allowWrite = allowWrite;
	}
}
