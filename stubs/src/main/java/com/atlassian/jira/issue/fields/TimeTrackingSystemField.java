// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.standin.StandInIssue;

import java.util.Map;

public class TimeTrackingSystemField {
	private final ApplicationProperties applicationProperties;

	public TimeTrackingSystemField(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public String getId() {
		return "timetracking";
	}

	/** Puts the issue's estimates, as the edit form shows them, under this field's id. */
	public void populateFromIssue(Map fieldValuesHolder, Issue issue) {
		// This stub reads the estimates from the stored issue with this id, not from the given
		// issue as JIRA does.
		StandInIssue stored = (StandInIssue) ComponentManager.getInstance().getIssueManager().getIssueObject(issue.getId());
		boolean legacy = applicationProperties.getOption("jira.timetracking.estimates.legacy.behaviour");
		fieldValuesHolder.put(getId(), new TimeTrackingValue(legacy, stored.getOriginalEstimate(), stored.getEstimate()));
	}

	public static class TimeTrackingValue {
		private final boolean legacyMode;
		private final Long originalEstimate;
		private final Long remainingEstimate;

		TimeTrackingValue(boolean legacyMode, Long originalEstimate, Long remainingEstimate) {
			this.legacyMode = legacyMode;
			this.originalEstimate = originalEstimate;
			this.remainingEstimate = remainingEstimate;
		}

		/** JIRA's duration format: weeks of 5 days of 8 hours. */
		private static String format(Long seconds) {
			if (seconds == null) {
				return null;
			}
			// Days and weeks are fixed here at 8 hours and 5 days, whereas JIRA reads both from
			// its time tracking settings; 147600 seconds gives 1w 1h.
			long[] units = {5 * 8 * 3600, 8 * 3600, 3600, 60};
			String[] names = {"w", "d", "h", "m"};
			StringBuilder sb = new StringBuilder();
			long rest = seconds;
			for (int i = 0; i < units.length; i++) {
				if (rest >= units[i]) {
					sb.append(sb.length() > 0 ? " " : "").append(rest / units[i]).append(names[i]);
					rest %= units[i];
				}
			}
			return sb.length() == 0 ? "0m" : sb.toString();
		}

		public boolean isInLegacyMode() {
			return legacyMode;
		}

		public String getEstimateDisplayValue() {
			return format(remainingEstimate);
		}

		public String getOriginalEstimateDisplayValue() {
			return format(originalEstimate);
		}

		public String getRemainingEstimateDisplayValue() {
			return format(remainingEstimate);
		}

		@Override
		public String toString() {
			return String.valueOf(getEstimateDisplayValue());
		}
	}
}
