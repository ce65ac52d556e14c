/*
 * Creates JIRA's internal SubTaskFetcher through reflection. The class is loaded with the
 * component container's class loader, and an instance is built with the given search provider.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.reports;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.search.SearchProvider;

import java.lang.reflect.Constructor;

public class ReportSearcherUtil {

	public static Object getSubTaskFetcher(SearchProvider searchProvider) throws Exception {
	    Object container = ComponentManager.getInstance().getContainer();
	    ClassLoader cl = container.getClass().getClassLoader();
	    Class<?> clazz = Class.forName("com.atlassian.jira.plugin.report.impl.SubTaskFetcher", true, cl);
        // The constructor is found by its single SearchProvider parameter. setAccessible lets it
        // be called even if it is not public.
        Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(SearchProvider.class);
        declaredConstructor.setAccessible(true);
		return declaredConstructor.newInstance(searchProvider);
	}

}
