// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {
	List<GenericValue> findByAnd(String entityName, Map fields);

	List<GenericValue> findByAnd(String entityName, Map fields, List orderBy);
}
