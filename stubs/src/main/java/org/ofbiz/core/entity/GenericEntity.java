// Stand-in for JIRA 4.4, which no registry serves: OfBiz entity engine of JIRA (rows kept in memory).
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericEntity {
	protected final String entityName;
	protected final Map<String, Object> fields;

	public GenericEntity(String entityName, Map<String, Object> fields) {
		this.entityName = entityName;
		this.fields = new LinkedHashMap<String, Object>(fields);
	}

	public String getEntityName() {
		return entityName;
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public String getString(String name) {
		Object value = fields.get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = fields.get(name);
		return value == null ? null : Long.valueOf(value.toString());
	}

	public Collection<String> getAllKeys() {
		return fields.keySet();
	}

	/**
	 * Any name is accepted here; OfBiz throws IllegalArgumentException for a name that is not a
	 * field of the entity.
	 */
	public void set(String name, Object value) {
		fields.put(name, value);
	}
}
