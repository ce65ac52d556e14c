// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.plugin;

public class PluginInformation {
	private final String version;

	public PluginInformation(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
