package com.evdenor.jira.fieldsecurity.scheme.impl.beans;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base of the persisted beans: each has an id unique within data2.xml
 */
public abstract class AbstractBeanBase {

	private long id;

	/**
	 * The id is written as an XML attribute. Lookups such as getRestriction compare entities by
	 * this id.
	 */
	@XmlAttribute
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
