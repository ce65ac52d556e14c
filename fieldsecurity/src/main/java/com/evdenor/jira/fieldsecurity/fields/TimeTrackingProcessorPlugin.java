/*
 * Hides time-tracking and worklog data by supplying jQuery snippets that strip the related markup
 * from the issue view, edit, worklog and print pages, with the snippets chosen by JIRA version. It
 * also lists the field ids it covers, refuses a fixed set of workload and timesheet reports, and
 * prunes matching children from issue XML items. The bulk-edit, bulk-migrate and bulk-transition
 * commands return empty strings, and SOAP element filtering always returns false.
 */
package com.evdenor.jira.fieldsecurity.fields;

import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class TimeTrackingProcessorPlugin extends FieldProcessorPluginBase {
	private static Logger log = Logger.getLogger(TimeTrackingProcessorPlugin.class);

	@Override
	protected Logger getLog() {
		return log;
	}

	/**
	 * The branches cover 4.0 only, 4.1 only, and 4.2 or later; any other version only logs a
	 * warning, so its script holds just the history cleanup appended at the end.
	 */
	@Override
	public String getIssueViewCommand() {
		StringBuilder sb = new StringBuilder();
		if (JiraVersionUtils.JiraVersion._4_0.thisOnly()) {
			// The br after the last table holding tt_outer is removed first, while the table is
			// still attached and next() can still find its sibling.
			sb.append("var t = jQuery('table:has(table.tt_outer):last');" +
					"t.next('br').remove();t.remove();");
			sb.append("jQuery('table[id^=worklog_details]').parents('div.actionContainer').remove();");
			sb.append("jQuery('tr[id$=WorklogId]').remove();");
			sb.append("jQuery('tr[id$=WorklogTimeSpent]').remove();");
		} else if (JiraVersionUtils.JiraVersion._4_1.thisOnly()) {
			sb.append("jQuery('#timetrackingmodule').remove();");
			sb.append("jQuery('#worklog-tabpanel').remove();");
			// Climbing three parents from each worklog list removes the whole container around it,
			// not just the list.
			sb.append("jQuery('ul[id^=worklog]').parent().parent().parent().remove();");
			
			sb.append("jQuery('tr[id$=WorklogId]').remove();");
			sb.append("jQuery('tr[id$=WorklogTimeSpent]').remove();");
		} else if (JiraVersionUtils.JiraVersion._4_2.thisOrAfter()) {
			sb.append("jQuery('#timetrackingmodule').remove();");
			sb.append("jQuery('#worklog-tabpanel').remove();");
			sb.append("jQuery('div[id^=worklog]').remove();");
			sb.append("jQuery('tr[id$=WorklogId]').remove();");
			sb.append("jQuery('tr[id$=WorklogTimeSpent]').remove();");
		} else {
			log.warn("Unsupported JIRA version "+jv);
		}
		// History cleanup is appended in every branch, including the unsupported-version one.
		return sb.append(getIssueViewCleanHistoryCommand()).toString();
	}

	@Override
	public String getIssueEditCommand() {
		// Up to 4.1 a single table row holds the field; later versions need the field group, the
		// log-work container's parent and the quick-create form rows removed.
		if (JiraVersionUtils.JiraVersion._4_1.thisOrBefore()) {
			return "jQuery('tr#timetrackingFieldArea').remove();";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("jQuery('div.field-group:has(input[id^=timetracking])').remove();");
			sb.append("jQuery('#worklog-logworkcontainer').parent().remove();");
			sb.append("jQuery('#stqcform').find('tr[id^=timetracking]').remove();");
			return sb.toString();
		}
	}

	@Override
	public String getBulkEditDetailsCommand() {
		return "";
	}

	@Override
	public String getBulkMigrateSetFieldsCommand() {
		return "";
	}

	@Override
	public String getBulkTransitionCommand() {
		return "";
	}

	/**
	 * filterIssueViewXMLItemElement reuses this list, so any id added here is also pruned from
	 * XML.
	 */
	@Override
	public Collection<String> getFieldIds() {
		return Arrays.asList("timetracking", "timeoriginalestimate", "timeestimate", "progress",
				"timespent", "workratio",
				"aggregatetimeoriginalestimate", "aggregatetimeremainingestimate", "aggregatetimeestimate",
				"aggregateprogress", "aggregatetimespent",
				"worklog");
	}

	@Override
	public String getWorklogCommand() {
		return "jQuery(\"form[action*='Worklog.jspa']\")" +
				".replaceWith('<b>You are not authorized to perform this operation</b>');";
	}

	@Override
	public String getIssuePrintViewCommand(Issue issue) {
		// %1$s reuses the one argument three times, e.g. id 10000 gives
		// '#tt_estimate-10000,#tt_spent-10000,#tt_original-10000'.
		return String.format("jQuery('#tt_estimate-%1$s,#tt_spent-%1$s,#tt_original-%1$s').remove();", issue.getId());
	}

	@Override
	public boolean filterSoapIssueElement(MessageElement issueEl) {
		return false;
	}
	
	@Override
	public boolean isReportAllowed(final String reportKey) {
		// Only an exact key match is refused; any other key, including null, is allowed.
		final List<String> protectedReports = Arrays.asList(
			"com.atlassian.jira.plugin.system.reports:version-workload",
			"com.atlassian.jira.plugin.system.reports:developer-workload", 
			"com.atlassian.jira.plugin.system.reports:time-tracking",
			"jira-timesheet-plugin:report",
			"jira-timesheet-plugin:projectpivot");
		return !protectedReports.contains(reportKey);
	}

	@Override
	public void filterIssueViewXMLItemElement(Element item) {
		// Joining gives "timetracking|timeoriginalestimate|...|worklog", an XPath union over every
		// listed field name.
		removeXmlChildrenByXpath(item, StringUtils.join(getFieldIds(), "|"));
	}
}
