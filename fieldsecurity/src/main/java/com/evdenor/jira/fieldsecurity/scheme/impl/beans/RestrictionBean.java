/*
 * Serializable state of one restriction: a field id plus an ordered, synchronized list of
 * condition beans. The list is written as condition elements inside a wrapper.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class RestrictionBean extends AbstractBeanBase {

	@Deprecated
	public RestrictionBean() {
	}

	/**
	 * List order is what moveConditionUp, moveConditionDown and addConditionToHead change.
	 */
	@XmlElementWrapper
	@XmlElement(name="condition")
	public List<ConditionBean> conditions = Collections.synchronizedList(new ArrayList<ConditionBean>());
	private String fieldId;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
}
