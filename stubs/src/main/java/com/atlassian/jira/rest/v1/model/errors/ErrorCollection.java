// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.rest.v1.model.errors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorCollection {
	@XmlElement
	private List<ValidationError> errors = new ArrayList<ValidationError>();

	public static class Builder {
		private final ErrorCollection collection = new ErrorCollection();

		public static Builder newBuilder(ValidationError... errors) {
			Builder builder = new Builder();
			builder.collection.errors.addAll(Arrays.asList(errors));
			return builder;
		}

		public ErrorCollection build() {
			return collection;
		}
	}
}
