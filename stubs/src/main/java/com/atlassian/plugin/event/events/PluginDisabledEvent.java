// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent {
	private final Plugin plugin;

	public PluginDisabledEvent(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
