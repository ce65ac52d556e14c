/*
 * Hides the assignee field, building on the per-field custom-field processor. It adds the extra id
 * "assignees", so inherited loops such as history cleanup, move/convert and navigator masking also
 * cover that id. It builds jQuery snippets for the issue view, edit form and print views that
 * depend on the JIRA version. It blanks the assignee in SOAP issue elements, forbids a fixed set
 * of workload and time reports, and strips the assignee element from the XML issue view.
 */
package com.evdenor.jira.fieldsecurity.fields;

import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AssigneeProcessorPlugin extends CustomFieldProcessorPlugin {

    private static Logger log = Logger.getLogger(AssigneeProcessorPlugin.class);

    public AssigneeProcessorPlugin(FieldInfo field) {
        super(field);
    }

    @Override
    public Collection<String> getFieldIds() {
        // The copy is needed because the superclass returns a fixed-size Arrays.asList list. For a
        // FieldInfo of "assignee" the result is [assignee, assignees].
        ArrayList<String> fieldIds = new ArrayList<>(super.getFieldIds());
        fieldIds.add("assignees");
        return fieldIds;
    }

    @Override
    public String getIssueViewCommand() {
        String cmd = "";
        // Only on 4.0 and earlier, this removes the summary's assignee block two levels above its
        // link. The inherited row removal and history cleanup are always appended.
        if (JiraVersionUtils.JiraVersion._4_0.thisOrBefore())
            cmd = "jQuery('a[id^=issue_summary_assignee]').parent().parent().remove();";
        return cmd + super.getIssueViewCommand();
    }

    @Override
    public String getIssueEditCommand() {
        String msg = "You can not change assignee due to security limitations";
        // The neighbours are removed before the replace because each selector is relative to the
        // select element, which the last step swaps for a plain span with the message.
        String js = "var a = jQuery('#assignee');" +
                    "a.next('a').remove();";
        if (JiraVersionUtils.JiraVersion._4_2.thisOrAfter()) {
            js += "a.next('div').remove();";
        } else {
            js += "jQuery('#assigneeFieldArea').prev('tr.formErrors').remove();";
        }
        // The message goes into a single-quoted JS string, so it must not contain an apostrophe.
        js += String.format(
                    "a.replaceWith(jQuery('<span>').text('%s'));",
                    msg
                );
        return js;
    }

    public String getIssuePrintViewCommand(Issue issue) {
        // %1$s puts the issue id in all three selectors. The reporter cell widens to three columns
        // to fill the gap left by the removed header and value.
        return String.format("jQuery('#assignee_header-%1$s,#assignee_value-%1$s').remove();" +
                             "jQuery('#reporter_value-%1$s').attr({colspan: 3});",
                             issue.getId());
    }

    public String getIssuePrintViewSubTaskCommand(Issue issue) {
        return String.format("jQuery('#subtask_assignee-%s').html('');", issue.getId());
    }

    @Override
    public boolean filterSoapIssueElement(MessageElement issueEl) {
        MessageElement assigneeEl = issueEl.getChildElement(new QName("assignee"));
        String origVal = assigneeEl.getValue();
        // Returns false when the value is already empty, leaving the element untouched. Otherwise
        // the element is blanked and true is returned.
        if ("".equals(origVal)) return false;
        // A null value is the nil case. The element gets an empty text node and its xsi:nil marker
        // is dropped, so it reads as an empty string.
        if (origVal == null) {
            try {
                assigneeEl.addTextNode("");
                assigneeEl.removeAttribute("xsi:nil");
            } catch (SOAPException e) {
                log.error(e.getMessage(), e);
            }
            return true;
        }
        try {
            // A failure is only logged, and the method still reports the element as modified.
            assigneeEl.setValue("");
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public boolean isReportAllowed(String reportKey) {
        // Keys not in this list are allowed.
        List<String> protectedReports = Arrays.asList(
                "com.atlassian.jira.plugin.system.reports:version-workload",
                "com.atlassian.jira.plugin.system.reports:developer-workload",
                "com.atlassian.jira.plugin.system.reports:time-tracking",
                "jira-timesheet-plugin:report",
                "jira-timesheet-plugin:projectpivot");
        return ! protectedReports.contains(reportKey);
    }

    @Override
    public void filterIssueViewXMLItemElement(Element item) {
        // The relative XPath "assignee" selects only the direct assignee children of the item.
        removeXmlChildrenByXpath(item, "assignee");
    }

}
