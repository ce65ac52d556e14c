/*
 * Replaces the VelocityManager registered in the host's component container with
 * JFSVelocityManager when this plugin is enabled, and puts the earlier class back when it is
 * disabled. Spring initialisation registers it for plugin events. The enable handler records the
 * current manager's class before swapping it. The disable handler re-registers that class, or
 * JiraVelocityManager if none was recorded, and then unregisters itself. The swap calls the
 * container's unregister and register methods by reflection.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.ComponentManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.velocity.JiraVelocityManager;
import com.atlassian.velocity.VelocityManager;
import com.evdenor.jira.fieldsecurity.mail.JFSVelocityManager;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class PicoContainerUpdater
implements InitializingBean {
	private static Logger log = Logger.getLogger(PicoContainerUpdater.class);
	private EventPublisher eventPublisher;
	/**
	 * Static, so the class the enable handler records is still there when the disable handler
	 * restores it.
	 */
	private static Class<? extends VelocityManager> oldClass;
	
	public PicoContainerUpdater(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}
	
	@EventListener
	public void onEvent(PluginDisabledEvent event) {
		// filter of plugin key, to trigger only on this plugin's event
		if (!event.getPlugin().getKey().equals("com.evdenor.jira.jfs")) {
			return;
		}
		// Restoring runs before unregistering, and a failed restore is logged, so the listener is
		// removed either way.
		try {
			log.info("Resetting VelocityManager to its original class " + oldClass);
			// JIRA's own VelocityManager where this class found JFSVelocityManager already registered
			registerCustomImplementationPico(VelocityManager.class, oldClass != null ? oldClass : JiraVelocityManager.class);
		} catch (Exception ex) {
			log.error("Failed to register custom VelocityManager: " + ex.getMessage(), ex);
		}
		eventPublisher.unregister(this);
	}

	@EventListener
	public void onEvent(PluginEnabledEvent event) {
		// filter of plugin key, to trigger only on this plugin's event
		if (!event.getPlugin().getKey().equals("com.evdenor.jira.jfs")) {
			return;
		}

		VelocityManager currentVM = getVelocityManager();
		log.info("Old VelocityManager is " + currentVM.getClass().toString());

		// Comparing class names rather than Class objects also matches a JFSVelocityManager loaded
		// by another classloader. In that case oldClass keeps the class recorded earlier, so
		// disabling still restores the original.
		if (currentVM != null
				&& currentVM.getClass().getName()
						.equals(JFSVelocityManager.class.getName())) {
			log.info("do nothing");
			return;
		}
		// Recorded before the swap, because afterwards the container serves the plugin's class.
		oldClass = currentVM.getClass();
		try {
			registerCustomImplementationPico(VelocityManager.class, JFSVelocityManager.class);
		} catch (Exception ex) {
			log.error("Failed to register custom VelocityManager: " + ex.getMessage(), ex);
		}
		// Fetched again from the container, so the log shows which class is actually served now.
		log.info("New VelocityManager is " + getVelocityManager().getClass().toString());
	}

	private VelocityManager getVelocityManager() {
		return ComponentManager.getComponentInstanceOfType(VelocityManager.class);
	}
	
	// swaps the component registered under keyClass in JIRA's pico container via reflection
	private void registerCustomImplementationPico(Class<?> keyClass, Class<?> implClass) throws Exception {
        Object container = ComponentManager.getInstance().getContainer();
        ClassLoader cl = container.getClass().getClassLoader();
        // The container class is loaded through the container's own classloader, so the methods
        // found belong to the host's copy of that class.
        Class<?> clazz = Class.forName( "org.picocontainer.defaults.DefaultPicoContainer", true, cl);
        Method reg = null;

        // The old registration is removed first, which frees the key for the new one.
        reg = clazz.getMethod("unregisterComponent", new Class[] {Object.class});
        Object adpt = reg.invoke( container, new Object[] {keyClass} );
        log.debug("unregistered " + adpt.toString());

        // Registering an implementation class leaves the container to build the new instance
        // itself the next time the key is requested.
        reg= clazz.getMethod("registerComponentImplementation", new Class[] {Object.class, Class.class});
        adpt = reg.invoke( container, new Object[] {keyClass, implClass} );
        log.debug("registered " + adpt.toString());
    }
}
