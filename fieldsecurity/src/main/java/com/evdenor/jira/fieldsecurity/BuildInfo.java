/*
 * Reads this plugin's version from the host's plugin registry and turns the generated release-date
 * text into a Date, keeping the parsed value in a static field so later calls skip parsing.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.jira.ComponentManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BuildInfo {
	
	// parsed lazily from BuildInfoDataGen.RELEASE_DATE_STRING ("dd MMM yyyy")
	protected static Date RELEASE_DATE = null;
	public static boolean STANDARD_FIELDS_ENABLED = true;
	
	
	/**
	 * Looks up the enabled plugin by this plugin's own key and returns the version from its plugin
	 * information.
	 */
	public String getVersion() {
		ComponentManager cm = ComponentManager.getInstance();
		PluginAccessor pa = cm.getPluginAccessor();
		Plugin p = pa.getEnabledPlugin("com.evdenor.jira.jfs");
		return p.getPluginInformation().getVersion();
	}
	
	
	public static Date getReleaseDate() {
		if (RELEASE_DATE != null) {
			return RELEASE_DATE;
		}
		// Appending " GMT" and parsing with a zone pattern fixes the result at midnight GMT
		// whatever the server zone. The US locale makes English month abbreviations parse.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy zzz", Locale.US);
		ParsePosition pp = new ParsePosition(0);
		// The ParsePosition form of parse returns null instead of throwing on bad text, and a null
		// result is not cached, so the next call parses again.
		RELEASE_DATE = sdf.parse(BuildInfoDataGen.RELEASE_DATE_STRING + " GMT", pp);
		return RELEASE_DATE;
	}
}
