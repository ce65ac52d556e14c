package com.evdenor.jira.fieldsecurity.fields;

import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.filter.processor.XSLTCustomFieldValidator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the processor logic shared by all fields, driven by the subclass's getFieldIds. It builds
 * the history-cleanup snippet, the move and convert snippet (the same string for both) and the
 * navigator masking snippet by appending one jQuery statement per field id. Subclasses supply the
 * logger, which is used by the XPath removal helper for in-place XML filtering.
 */
public abstract class FieldProcessorPluginBase implements FieldProcessorPlugin {

    /**
     * Read once, when the class is initialized.
     */
    protected static JiraVersionUtils.JiraVersion jv = JiraVersionUtils.getJiraVersion();

    protected abstract Logger getLog();

    protected String getIssueViewCleanHistoryCommand() {
        StringBuilder sb = new StringBuilder();
        for (String fieldId: getFieldIds()) {
            // For an id such as assignee, this removes every history row whose id ends in
            // "assignee".
            if (JiraVersionUtils.JiraVersion._4_0.thisOnly()) {
                sb.append(String.format("jQuery('tr[id$=%1$s]').remove();",
                                  fieldId));
            } else {
                sb.append(String.format("jQuery('tr[id$=%1$s]').remove();",
                        fieldId));
            }
        }

        // Drop change history blocks left empty after removing the field rows
        if (JiraVersionUtils.JiraVersion._4_0.thisOnly()) {
            // After the field rows are removed, history tables with no rows left and their empty
            // containers are dropped. The selectors differ between 4.0 and later layouts.
            sb.append("jQuery('table[id^=changehistory]:not(:has(tr))').remove();" +
                    "jQuery('#issue_actions_container>div.actionContainer:has(div[id^=changehistorydetails]):not(:has(table))').remove();");
        } else {
            sb.append("jQuery('table[id^=changehistory]:not(:has(tbody tr))').remove();" +
                    "jQuery('div[id^=changehistory].issue-data-block').filter(':not(:has(table))').remove()");
        }

        return sb.toString();
    }

    @Override
    public String getIssueConvertCommand() {
        return getIssueMoveConvertCommand();
    }

    @Override
    public String getIssueMoveCommand() {
        return getIssueMoveConvertCommand();
    }

    protected String getIssueMoveConvertCommand() {
        StringBuilder sb = new StringBuilder();
        for (String fieldId: getFieldIds()) {
            // Example for id assignee:
            // "jQuery('#assigneeFieldArea').remove();jQuery('#rowfor_assignee').remove();".
            sb
                .append(String.format("jQuery('#%1$sFieldArea').remove();", fieldId))
                .append(String.format("jQuery('#rowfor_%1$s').remove();", fieldId));
        }
        return sb.toString();
    }

    @Override
    public String getIssueNavigatorHtmlCommand(Long issueId) {
        StringBuilder sb = new StringBuilder();
        // The placeholder text comes from XSLTCustomFieldValidator, so navigator cells show the
        // same hidden marker. Example: issue 10001 and id assignee target "#issuerow10001" cells
        // with class assignee.
        String hiddenValue = XSLTCustomFieldValidator.getHiddenValue();
        for (String fieldId: getFieldIds()) {
            sb.append(String.format(
                    "jQuery('#issuerow%1$s').find('td.%2$s').text('%3$s');",
                    issueId, fieldId, hiddenValue));
        }
        return sb.toString();
    }

    /**
     * The expression is evaluated relative to el, and each match is detached from its own parent.
     * A failed single removal is logged at debug and the loop goes on. A compile or evaluation
     * error is logged at error, and nothing is removed.
     */
    protected void removeXmlChildrenByXpath(Element el, String xpathExpr) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            XPathExpression expr = xpath.compile(xpathExpr);
            NodeList nodes = (NodeList) expr.evaluate(el, XPathConstants.NODESET);
            for(int i = 0;i < nodes.getLength();i++)
            try {
                nodes.item(i).getParentNode().removeChild(nodes.item(i));
            } catch (Throwable t) {
                getLog().debug(t.getMessage(), t);
            }
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
    }

}
