// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util;

import com.atlassian.jira.ComponentManager;

import org.picocontainer.defaults.DefaultPicoContainer;

public class JiraUtils {
	/** Returns the registered component, or a new instance built with the registered components. */
	public static <T> T loadComponent(Class<T> componentClass) {
		T component = ComponentManager.getComponentInstanceOfType(componentClass);
		if (component != null) {
			return component;
		}
		DefaultPicoContainer container = new DefaultPicoContainer((DefaultPicoContainer) ComponentManager.getInstance().getContainer());
		container.registerComponentImplementation(componentClass);
		return componentClass.cast(container.getComponentInstance(componentClass));
	}
}
