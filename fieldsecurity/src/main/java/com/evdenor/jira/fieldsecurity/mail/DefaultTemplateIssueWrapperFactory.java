/*
 * Builds mail-template views of an issue that hide fields from one recipient. It wraps a JIRA
 * TemplateIssue, assembled from the injected managers, in a TemplateIssueWrapper that carries the
 * list of hidden fields.
 */
package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.util.JiraDurationUtils;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

public class DefaultTemplateIssueWrapperFactory implements TemplateIssueWrapperFactory {

    private final FieldLayoutManager fieldLayoutManager;
    private final RendererManager rendererManager;
    private CustomFieldManager customFieldManager;
    private final JiraDurationUtils jiraDurationUtils;
    private final AggregateTimeTrackingCalculatorFactory timeTrackingCalculatorFactory;


    public DefaultTemplateIssueWrapperFactory(FieldLayoutManager fieldLayoutManager, RendererManager rendererManager, CustomFieldManager customFieldManager, AggregateTimeTrackingCalculatorFactory timeTrackingCalculatorFactory)
    {
        this.fieldLayoutManager = fieldLayoutManager;
        this.rendererManager = rendererManager;
        this.customFieldManager = customFieldManager;
        // Unlike the other collaborators, the duration utility is looked up from the component
        // registry once, when the factory is constructed, instead of being passed in.
        this.jiraDurationUtils = ComponentManager.getComponentInstanceOfType(JiraDurationUtils.class);
        this.timeTrackingCalculatorFactory = timeTrackingCalculatorFactory;
    }

    @Override
    public TemplateIssueWrapper getTemplateIssueWrapper(Issue issue, List<FieldInfo> hiddenFields) {
        // A fresh TemplateIssue is built on every call, so nothing about one issue or recipient
        // carries over to the next wrapper.
        TemplateIssue templateIssue = new TemplateIssue(issue, fieldLayoutManager, rendererManager, customFieldManager, jiraDurationUtils, timeTrackingCalculatorFactory);
        return new TemplateIssueWrapper(templateIssue, hiddenFields);
    }
}
