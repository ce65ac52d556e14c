/*
 * Condition that matches when the user is in at least one group held in a given custom field of
 * the issue. The field id is stored in the groupCustomFieldId property and read once in the
 * constructor. The field is looked up by id on each match and on each describe call, so once the
 * field is deleted, matching returns false and the description shows the stored id.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.groups.GroupManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import java.util.List;

import org.apache.log4j.Logger;

public class GroupCustomFieldCondition extends AbstractCondition {

    static Logger log = Logger.getLogger(GroupCustomFieldCondition.class);

    private static final String NODE_PROP_CONDITION_GROUP_CUSTOM_FIELD = "groupCustomFieldId";
    private String groupCustomFieldId;
    private CustomFieldManager customFieldManager;

    public GroupCustomFieldCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        super(bean, parent);
        groupCustomFieldId = getNodeProperty(NODE_PROP_CONDITION_GROUP_CUSTOM_FIELD);
        if (groupCustomFieldId == null) {
            throw new InstantiationException(String.format("Can not instantiate %s for node %s: '%s' property not set", this.getClass(), this.getId(), "groupCustomFieldId"));
        }
        customFieldManager = ComponentManager.getInstance().getCustomFieldManager();
    }

    public boolean matched(User user, Issue issue) {
        // The checks run in order: non-null issue and user, an existing field, and a multi-group
        // field type. Any failure gives false without logging.
        if (issue == null || user == null) {
            return false;
        }
        CustomField cf = customFieldManager.getCustomFieldObject(groupCustomFieldId);
        if (cf == null) {
            return false;
        }

        final CustomFieldType cfType = cf.getCustomFieldType();

        // Only a multi-group field is accepted, because its value is then read as a list of
        // groups; any other field type never matches.
        if (!(cfType instanceof MultiGroupCFType)) {
            return false;
        }
        // Errors while reading or walking the value, such as a null value or one that is not a
        // List, are caught below, logged and treated as no match.
        try {
            final GroupManager gm = (GroupManager) ComponentManager.getComponent(GroupManager.class);    
            final List value = (List) cf.getValue(issue);
            // Entries that are not Group objects are skipped, and the first group containing the
            // user returns true; e.g. with groups [a, b] and the user only in b, the loop matches
            // on the second entry.
            for (Object groupObj : value) {
                if (groupObj instanceof Group) {
                    if (gm.isUserInGroup(user, (Group) groupObj)) {
                        return true;
                    }
                }
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return false;
    }

    public static GroupCustomFieldCondition createInstance(FieldSecurityRestriction parent, String groupCustomField) {
        try {
            final ConditionBean bean = ConditionFactory.createConditionNode(GroupCustomFieldCondition.class,
                    EasyMap.build("groupCustomFieldId", groupCustomField));
            return new GroupCustomFieldCondition(bean, parent);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public String describe() {
        CustomField cf = customFieldManager.getCustomFieldObject(groupCustomFieldId);
        // When the field no longer exists, the stored id is shown in place of its name.
        String fieldName = cf != null ? cf.getName() : String.format("Field '%s' has been deleted", groupCustomFieldId);
        return String.format("User is a member of any group in field <b>%s</b>", fieldName);
    }

    public Condition copy() {
        // The copy reuses the stored field id, so it refers to the same custom field.
        Condition cnd = createInstance(parent, groupCustomFieldId);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
