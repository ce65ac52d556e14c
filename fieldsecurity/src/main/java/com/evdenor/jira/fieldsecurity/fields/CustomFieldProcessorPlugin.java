/*
 * Hides one field, named by its FieldInfo, across JIRA pages and data exports. Each page method
 * returns a jQuery snippet with the field id put into selectors through String.format, and some
 * snippets depend on the JIRA version. The SOAP and XML filters remove the field's value entries
 * in place. It serves custom fields directly and is the parent of standard-field processors such
 * as the assignee one.
 */
package com.evdenor.jira.fieldsecurity.fields;

import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CustomFieldProcessorPlugin extends FieldProcessorPluginBase {

	private static Logger log = Logger.getLogger(CustomFieldProcessorPlugin.class);

	/**
	 * Subclasses read this too; its id appears in every selector and XPath below.
	 */
	protected FieldInfo field;

    public CustomFieldProcessorPlugin(FieldInfo field) {
        this.field = field;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

	@Override
	public String getIssueViewCommand() {
		String cmd = "";
		// Example with id customfield_10000 on later versions:
		// "jQuery('#rowForcustomfield_10000').remove();jQuery('dd#customfield_10000-val').parent().remove();".
		// Version 4.0 and earlier only get the table row removal.
		if (JiraVersionUtils.JiraVersion._4_0.thisOrBefore())
			cmd = String.format("jQuery('#rowFor%1$s').remove();", field.getFieldId());
		else
			cmd = String.format("jQuery('#rowFor%1$s').remove();jQuery('dd#%1$s-val').parent().remove();", field.getFieldId());
		// History cleanup loops over getFieldIds, so subclasses that add ids clean those rows too.
		return cmd + getIssueViewCleanHistoryCommand();
	}

	@Override
	public String getIssueEditCommand() {
		// From 4.2 the field is removed three ways: its fieldset group, its ancestors up to the
		// content body or tab pane, and its label's parent. Earlier versions have a single
		// FieldArea container.
		if (JiraVersionUtils.JiraVersion._4_2.thisOrAfter()) {
			return String.format(
				"jQuery('fieldset.group:has([id*=\"%1$s\"])').remove();" +
				"jQuery('#%1$s').parentsUntil('div.content-body, div.tabs-pane').remove();" +
				"jQuery('label[for=\"%1$s\"]').parent().remove();",
				field.getFieldId()
			);
		}
		else
			return String.format(
				"jQuery('#%1$sFieldArea').remove();",
				field.getFieldId()
			);
	}

	@Override
	public String getBulkEditDetailsCommand() {
		// The field's row is greyed, its checkbox cell is replaced by "N/A" and a note, and the
		// row is moved from the available to the unavailable actions table.
		return String.format(
				"var row = jQuery(\"#availableActionsTable tr>#%1$s_container\").parent();" +
				"if (row) {" +
					"row.find('#cb%1$s').parent().attr('bgcolor', '#f0f0f0').html('N/A');" +
					"row.find('#%1$s_container').attr('bgcolor', '#f0f0f0').html('<font color=\"#bb0000\">NOTE</font> : %2$s');" +
					"row.appendTo('#unavailableActionsTable');" +
				"}",
				field.getFieldId(),
				"You can not set this field value due to access restrictions on one or more selected issues");
	}

	@Override
	public String getBulkMigrateSetFieldsCommand() {
	    // The last matched input or label becomes the message and the other matches are removed.
	    // Doubled br tags left behind and the retain control are then cleaned up.
	    return String.format(
	            "jQuery('#%1$s_container').attr('bgcolor', '#f0f0f0').text('%2$s');" +
	            "var r = jQuery('[id^=\"%1$s\"]:not(td),[name^=\"%1$s\"]:not(td),label[for^=\"%1$s\"]');" +
	            "r.filter(':last-child').replaceWith('%2$s');" +
	            "r.remove();" +
	            "jQuery('br+br').remove();" +
	            "jQuery('[name=retain_%1$s]').replaceWith('N/A');",
	            field.getFieldId(),
	            "You can not set this field value due to access restrictions on one or more selected issues"
	            );
	}

    @Override
	public String getBulkTransitionCommand() {
	    // Both selectors are scoped to #editfields, so same-id elements elsewhere on the page stay
	    // as they are.
	    return String.format(
	            "jQuery('#editfields #%1$s_container').html('<div>%2$s</div>');" +
	            "jQuery('#editfields #cb%1$s').attr('disabled', true);",
	            field.getFieldId(),
	            "You can not set this field value due to access restrictions on one or more selected issues"
	            );
	}

	@Override
	public Collection<String> getFieldIds() {
		// Fixed-size single-element list; subclasses copy it before adding ids.
		return Arrays.asList(new String[] {field.getFieldId()});
	}

	@Override
	public String getWorklogCommand() {
		return "";
	}

	public String getIssuePrintViewCommand(Issue issue) {
		// The print view element id is fieldId-issueId, for example "#customfield_10000-10001".
		return String.format("jQuery('#%s-%s').remove();",
							 field.getFieldId(), issue.getId());
	}

	@Override
	public boolean filterSoapIssueElement(MessageElement issueEl) {
		// The entries are collected first and removed in a second pass, so the child iterator is
		// never used while the parent changes.
		MessageElement cfValuesEl = issueEl.getChildElement(new QName("customFieldValues"));
		List<MessageElement> elements = new ArrayList<MessageElement>();
		Iterator<?> iter = cfValuesEl.getChildElements();
		while (iter.hasNext()) {
			Object cfValueElObj = iter.next();
			// Non-element children, such as text nodes, are skipped.
			if (! (cfValueElObj instanceof MessageElement)) continue;
			elements.add((MessageElement) cfValueElObj);
		}
		boolean modified = false;
		for (MessageElement cfValueEl: elements) {
			// For a value sent by reference, the real element is the referenced one and is removed
			// separately below. For an inline value it is the same element.
			MessageElement cfValueRealEl = cfValueEl.getRealElement();
			String customfieldId = cfValueRealEl.getChildElement(new QName("customfieldId")).getValue();
			// Every entry with this field's id is removed, and the method returns true if any was.
			if (field.getFieldId().equals(customfieldId)) {
				cfValueEl.getParentElement().removeChild(cfValueEl);
				if (cfValueRealEl != cfValueEl) // an inline value is its own real element
					cfValueRealEl.getParentElement().removeChild(cfValueRealEl);
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean isReportAllowed(String reportKey) {
		// A plain custom field never blocks a report.
		return true;
	}

    @Override
    public void filterIssueViewXMLItemElement(Element item) {
        // Example: id customfield_10000 gives "customfields/customfield[@id='customfield_10000']",
        // removing that field's value block from the item.
        removeXmlChildrenByXpath(item, "customfields/customfield[@id='" + field.getFieldId() + "']");
    }

}
