// Stand-in for JIRA 4.4, which no registry serves: JIRA's component registry.
package com.atlassian.jira;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.VelocityManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * JIRA's components live in a PicoContainer; the public components of enabled plug-ins are kept by interface.
 */
public class ComponentManager {
	private static final ComponentManager INSTANCE = new ComponentManager();

	private final DefaultPicoContainer container = new DefaultPicoContainer();
	private final Map<Class<?>, Object> osgiComponents = new ConcurrentHashMap<Class<?>, Object>();

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public static <T> T getComponentInstanceOfType(Class<T> type) {
		return type.cast(INSTANCE.container.getComponentInstanceOfType(type));
	}

	/**
	 * Finds only what registerOSGiComponent put under exactly this class, else null, unlike JIRA,
	 * which asks its plug-in system.
	 */
	public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
		return type.cast(INSTANCE.osgiComponents.get(type));
	}

	public static Object getComponent(Class type) {
		return getComponentInstanceOfType(type);
	}

	/** The plug-in system's part: publishes a public component of a plug-in under one of its interfaces. */
	public static void registerOSGiComponent(Class<?> type, Object component) {
		INSTANCE.osgiComponents.put(type, component);
	}

	public Object getContainer() {
		return container;
	}

	public ApplicationProperties getApplicationProperties() {
		return getComponentInstanceOfType(ApplicationProperties.class);
	}

	public ConstantsManager getConstantsManager() {
		return getComponentInstanceOfType(ConstantsManager.class);
	}

	public CustomFieldManager getCustomFieldManager() {
		return getComponentInstanceOfType(CustomFieldManager.class);
	}

	public IssueManager getIssueManager() {
		return getComponentInstanceOfType(IssueManager.class);
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponentInstanceOfType(JiraAuthenticationContext.class);
	}

	public PermissionManager getPermissionManager() {
		return getComponentInstanceOfType(PermissionManager.class);
	}

	public PluginAccessor getPluginAccessor() {
		return getComponentInstanceOfType(PluginAccessor.class);
	}

	public ProjectManager getProjectManager() {
		return getComponentInstanceOfType(ProjectManager.class);
	}

	public SearchProvider getSearchProvider() {
		return getComponentInstanceOfType(SearchProvider.class);
	}

	public UserUtil getUserUtil() {
		return getComponentInstanceOfType(UserUtil.class);
	}

	public VelocityManager getVelocityManager() {
		return getComponentInstanceOfType(VelocityManager.class);
	}

	public VersionManager getVersionManager() {
		return getComponentInstanceOfType(VersionManager.class);
	}
}
