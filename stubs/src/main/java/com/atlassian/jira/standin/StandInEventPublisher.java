// Stand-in for JIRA 4.4, which no registry serves: atlassian-event's publisher.
package com.atlassian.jira.standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** Hands each event to the registered objects' {@link EventListener} methods whose parameter takes it. */
public class StandInEventPublisher implements EventPublisher {
	private static final Logger log = Logger.getLogger(StandInEventPublisher.class);
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	@Override
	public void publish(Object event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (method.isAnnotationPresent(EventListener.class) && params.length == 1 && params[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (Exception e) {
						log.error("Listener " + listener + " failed on " + event, e);
					}
				}
			}
		}
	}

	@Override
	public void register(Object listener) {
		// Nothing is checked here, so this stub accepts a null listener, which atlassian-event's
		// publisher rejects.
		listeners.add(listener);
	}

	@Override
	public void unregister(Object listener) {
		listeners.remove(listener);
	}
}
