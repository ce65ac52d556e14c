/*
 * Persisted form of a field security scheme for JAXB. It holds a name, a description, its
 * restrictions and the ids of the projects that use it, and each list is written inside a wrapper
 * element.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class SchemeBean extends AbstractBeanBase {

	private String name;
	private String description;
	/**
	 * A synchronized list guards single calls only; iterating over it while others add to it still
	 * needs a lock on the list.
	 */
	private List<RestrictionBean> restrictions = Collections.synchronizedList(new ArrayList<RestrictionBean>());

	@XmlElementWrapper
	@XmlElement(name="project")
	public List<Long> projects = Collections.synchronizedList(new ArrayList<Long>());

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * There is no setter, so JAXB fills this collection through the list this getter returns.
	 */
	@XmlElementWrapper
	@XmlElement(name="restriction")
	public List<RestrictionBean> getRestrictions() {
		return restrictions;
	}
}
