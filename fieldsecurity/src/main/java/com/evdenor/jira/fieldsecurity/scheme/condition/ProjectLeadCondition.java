/*
 * Condition that matches when the user is the lead of the issue's project. The issue overload only
 * takes the issue's project and passes it to the project overload, which can also be called
 * directly with a Project.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class ProjectLeadCondition  extends AbstractCondition {
    private final static Logger log = Logger.getLogger(ProjectLeadCondition.class);

    public ProjectLeadCondition(ConditionBean bean, FieldSecurityRestriction parent)  throws InstantiationException{
        super(bean, parent);
    }

    public boolean matched(User user, Project prj) {
        if (prj == null) {
            return false;
        }
        try {
            // Calls equals on the lead. Any exception, including a NullPointerException when
            // getLeadUser returns null, is logged and gives false.
            return prj.getLeadUser().equals(user);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

        public boolean matched(User user, Issue issue) {
        // A null issue gives false before the project is read.
        if (issue == null) {
            return false;
        }
        return matched(user, issue.getProjectObject());
    }

    public static ProjectLeadCondition createInstance (FieldSecurityRestriction parent) {
        try {
            final ConditionBean bean = ConditionFactory.createConditionNode(ProjectLeadCondition.class);
            return new ProjectLeadCondition(bean, parent);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
            return null;
        }        
    }

    public String describe() {
        return "Project Lead";
    }

    public Condition copy() {
        // There are no properties to carry over: the copy gets a fresh bean and only the two allow
        // flags.
        Condition cnd = createInstance(parent);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
