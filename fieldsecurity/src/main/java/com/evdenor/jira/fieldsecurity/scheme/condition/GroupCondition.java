/*
 * Condition that matches when the user belongs to a named group. The group name is stored in the
 * bean's group property and read once in the constructor, which rejects a bean without it. The
 * group itself is looked up by name on every match, so a group removed after the condition was
 * saved makes it stop matching instead of failing.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.groups.GroupManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class GroupCondition extends AbstractCondition {

    private final static Logger log = Logger.getLogger(GroupCondition.class);

    /**
     * Bean property key for the group name; createInstance writes the same literal key.
     */
    private static final String NODE_PROP_CONDITION_GROUP = "group";
    private String groupName;
    private GroupManager groupManager;

    public GroupCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        super(bean, parent);
        groupName = getNodeProperty(NODE_PROP_CONDITION_GROUP);
        if (groupName == null) {
            throw new InstantiationException(String.format("Can not instantiate %s for node %s: 'group' property not set", this.getClass(), this.getId()));
        }
        groupManager = ComponentManager.getComponentInstanceOfType(GroupManager.class);
    }

    public boolean matched(User user, Issue issue) {
        Group group = groupManager.getGroupObject(groupName);
        // A name with no group behind it never matches; otherwise membership is checked by
        // GroupManager.
        return group == null ? false : groupManager.isUserInGroup(user, group);
    }

    public static AbstractCondition createInstance(FieldSecurityRestriction parent, String groupName) {
        try {
            GroupManager gm = ComponentManager.getComponentInstanceOfType(GroupManager.class);
            Group group = gm.getGroupObject(groupName);
            // A missing group raises a RuntimeException that the catch below does not handle, so
            // the caller gets an exception rather than null.
            if (group == null) {
                throw new RuntimeException("Group " + groupName +" does not exist");
            }
            ConditionBean cb = ConditionFactory.createConditionNode(GroupCondition.class,
                    EasyMap.build("group", groupName));
            return new GroupCondition(cb, parent);            
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public String describe() {
        return String.format("User is a member of group <b>%s</b>", groupName);
    }

    public Condition copy() {
        // The copy repeats that existence check, so copying after the group was removed throws
        // instead of returning a copy.
        Condition cnd = createInstance(parent, groupName);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
