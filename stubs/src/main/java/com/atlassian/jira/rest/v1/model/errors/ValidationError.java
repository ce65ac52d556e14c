// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.rest.v1.model.errors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ValidationError {
	@XmlElement
	private String field;
	@XmlElement
	private String error;

	ValidationError() {
	}

	public ValidationError(String field, String error) {
		this.field = field;
		this.error = error;
	}
}
