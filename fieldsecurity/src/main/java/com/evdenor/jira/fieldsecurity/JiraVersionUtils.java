/*
 * Matches the host's version string against a fixed enum of known release lines and caches the
 * result in a static field. The enum's helpers compare a constant with the detected version, or
 * with another constant, by declaration order.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.util.BuildUtilsInfo;

import org.apache.log4j.Logger;

public class JiraVersionUtils {
	static Logger log = Logger.getLogger(JiraVersionUtils.class);

	/**
	 * Order matters: UNKNOWN is last, so it compares as later than every known version. For
	 * example, _4_2.thisOrBefore() is true for a detected _4_0 to _4_2 but false for UNKNOWN.
	 */
	public enum JiraVersion {
		_4_0, _4_1, _4_2, _4_3, _4_4, UNKNOWN;

		public boolean thisOrBefore() {
			if (JiraVersionUtils.getJiraVersion().compareTo(this) <= 0) {
				return true;
			}
			return false;
		}

		/**
		 * valueOf needs the constant's own name, e.g. "_4_2" rather than "4.2", and throws
		 * IllegalArgumentException for any other text.
		 */
		public boolean thisOrBefore(String jvName) {
			if (this.compareTo(JiraVersion.valueOf(jvName)) <= 0) {
				return true;
			}
			return false;
		}

		public boolean thisOrAfter() {
			if (JiraVersionUtils.getJiraVersion().compareTo(this) >= 0) {
				return true;
			}
			return false;
		}

		public boolean thisOrAfter(String jvName) {
			if (this.compareTo(JiraVersion.valueOf(jvName)) >= 0) {
				return true;
			}
			return false;
		}

		public boolean thisOnly() {
			if (JiraVersionUtils.getJiraVersion().compareTo(this) == 0) {
				return true;
			}
			return false;
		}
	}

	private static JiraVersion jv = null;

	public static JiraVersion getJiraVersion() {
		if (jv == null) {
			String jiraVersion = getJiraVersionName();
			log.debug("JIRA version: '" + jiraVersion + "'");

			jv = JiraVersion.UNKNOWN;
			for (JiraVersion v : JiraVersion.values()) {
				if (v.toString().startsWith("_")) {
					// "_4_2" becomes "4.2", which matches "4.2", "4.2.1" or "4.2-rc" but not
					// "4.21", because the next character must be a dot or dash.
					String vs = v.toString().substring(1).replace('_', '.');
					if (jiraVersion.equals(vs)
							|| jiraVersion.startsWith(vs + ".")
							|| jiraVersion.startsWith(vs + "-")) {
						jv = v;
						break;
					}
				}
			}
			// An unmatched name stays UNKNOWN and is cached like any match, so detection is never
			// retried.
			if (jv == JiraVersion.UNKNOWN) {
				log.warn("Can't detect JIRA Version (" + jiraVersion + ")");
			}
			log.info("Running in JIRA Compatibility Mode "
					+ jv.toString());
		}
		return jv;
	}
	
	public static String getJiraVersionName() {
		BuildUtilsInfo bui = ComponentManager.getComponentInstanceOfType(BuildUtilsInfo.class);
		return bui.getVersion();
	}

}
