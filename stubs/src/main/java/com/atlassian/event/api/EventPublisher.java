// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {
	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
