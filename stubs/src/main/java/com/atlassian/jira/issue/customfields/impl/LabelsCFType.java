// Stand-in for JIRA 4.4, which no registry serves: custom field types.
package com.atlassian.jira.issue.customfields.impl;

public class LabelsCFType extends AbstractCustomFieldType {
}
