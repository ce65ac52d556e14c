// Stand-in for JIRA 4.4, which no registry serves: OfBiz entity engine of JIRA.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
	private static final long serialVersionUID = 1L;

	public GenericEntityException(String message) {
		super(message);
	}
}
