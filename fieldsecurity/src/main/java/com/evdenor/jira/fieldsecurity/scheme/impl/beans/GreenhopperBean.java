/*
 * Restriction bean with id -1 and a fixed field id; setFieldId ignores any value other than that
 * constant.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

public class GreenhopperBean extends RestrictionBean {

	private static final String GREENHOPPER = "greenhopper";

	public GreenhopperBean() {
		super();
		setId(-1L);
		setFieldId(GREENHOPPER);
	}

	public void setFieldId(String fieldId) {
		if (GREENHOPPER.equals(fieldId)) {
			super.setFieldId(fieldId);
		}
	}
}
