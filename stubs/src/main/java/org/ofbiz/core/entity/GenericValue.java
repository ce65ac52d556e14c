// Stand-in for JIRA 4.4, which no registry serves: OfBiz entity engine of JIRA (rows kept in memory).
package org.ofbiz.core.entity;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.standin.StandInJira;

import java.util.List;
import java.util.Map;

public class GenericValue extends GenericEntity {

	public GenericValue(String entityName, Map<String, Object> fields) {
		super(entityName, fields);
	}

	public GenericValue(GenericValue value) {
		super(value.entityName, value.fields);
	}

	private static StandInJira jira() {
		return (StandInJira) ComponentManager.getComponentInstanceOfType(com.atlassian.jira.ofbiz.OfBizDelegator.class);
	}

	/** The rows related to this one; the stand-in knows ChangeGroup's "ChildChangeItem". */
	public List<GenericValue> getRelated(String relationName) throws GenericEntityException {
		if (!"ChildChangeItem".equals(relationName) || !"ChangeGroup".equals(entityName)) {
			throw new GenericEntityException("Unknown relation " + relationName + " of " + entityName);
		}
		return jira().findByAnd("ChangeItem", java.util.Collections.singletonMap("group", get("id")));
	}

	/** Writes this row back over the stored one with the same id. */
	public void store() throws GenericEntityException {
		jira().store(this);
	}
}
