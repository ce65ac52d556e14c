/*
 * Condition that matches when the user holds a given project role in the issue's project. The role
 * id is stored in the projectRoleId property and parsed into a Long in the constructor. matched
 * and describe each look the role up again through ProjectRoleManager, so a removed role stops
 * matching and is described by its id.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class ProjectRoleCondition extends AbstractCondition {

    private final static Logger log = Logger.getLogger(ProjectRoleCondition.class);

    private static final String NODE_PROP_PROJECT_ROLE_ID = "projectRoleId";
    private Long projectRoleId;

    public ProjectRoleCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        super(bean, parent);
        final String nodeProperty = getNodeProperty(NODE_PROP_PROJECT_ROLE_ID);
        // createInstance stores the id as a Long, so it is read back through toString and parsed,
        // e.g. 10002 becomes "10002" and then Long 10002. A non-numeric value makes Long.valueOf
        // throw NumberFormatException rather than the InstantiationException below.
        projectRoleId = nodeProperty == null ? null : Long.valueOf(nodeProperty);
        if (projectRoleId == null) {
            throw new InstantiationException(String.format("Can not instantiate %s for node %s: '%s' property not set", this.getClass(), this.getId(), NODE_PROP_PROJECT_ROLE_ID));
        }
    }

    /**
     * Shared by the issue overload. A null project, or a role id that no longer resolves, gives
     * false before membership is checked.
     */
    public boolean matched(User user, Project prj) {
        if (prj == null) {
            return false;
        }
        ProjectRoleManager prm = ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class);
        ProjectRole role = prm.getProjectRole(projectRoleId);
        if (role == null) {
            return false;
        }
        return prm.isUserInProjectRole(user, role, prj);
    }

    public boolean matched(User user, Issue issue) {
        if (issue == null) {
            return false;
        }
        return matched(user, issue.getProjectObject());
    }

    public static ProjectRoleCondition createInstance(FieldSecurityRestriction parent, long conditionProjectRole) {
        try {
            final ConditionBean bean = ConditionFactory.createConditionNode(ProjectRoleCondition.class,
                    EasyMap.build(NODE_PROP_PROJECT_ROLE_ID, conditionProjectRole));
            return new ProjectRoleCondition(bean, parent);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public String describe() {
        ProjectRoleManager prm = ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class);
        ProjectRole role = prm.getProjectRole(projectRoleId);        
        String roleName = role != null ? role.getName() : String.format("Role '%s' has been deleted", projectRoleId);
        return String.format("User is in project role <b>%s</b>", roleName);
    }

    public Condition copy() {
        // projectRoleId is unboxed into createInstance's long parameter; the constructor rejects a
        // null id, so a built instance always has one.
        Condition cnd = createInstance(parent, projectRoleId);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
