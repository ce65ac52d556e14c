/*
 * A condition that matches when the user appears in the issue's value of a user-picker custom
 * field, chosen by its field id. The constructor requires the id in the condition node and fetches
 * the custom field manager. matched and describe look the field up again on each call, so a field
 * deleted after configuration is handled at evaluation time.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The condition shows whether user is in the UserCustomField or not.
 *
 */
public class UserCustomFieldCondition extends AbstractCondition 
{
	private static final Logger log = Logger.getLogger(UserCustomFieldCondition.class); 
	
	private static final String NODE_PROP_CONDITION_USER_CUSTOM_FIELD = "userCustomFieldId";
	
	/**
	 * Read from the node during field initialization, after the super constructor; the constructor
	 * throws if it is absent.
	 */
	private String userCustomFieldId = getNodeProperty(NODE_PROP_CONDITION_USER_CUSTOM_FIELD);
	private CustomFieldManager customFieldManager;
	
	public UserCustomFieldCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException 
	{
		super(bean, parent);
		
		if(userCustomFieldId == null)
		{
			throw new InstantiationException(String.format(
					"Can not instantiate %s for node %s: '%s' property not set", getClass(), getId(), NODE_PROP_CONDITION_USER_CUSTOM_FIELD));				
		}
		customFieldManager = ComponentManager.getInstance().getCustomFieldManager();
	}

	@Override
	public boolean matched(User user, Issue issue) 
	{
		// Without an issue there is no field value, and a null user cannot be in one, so both
		// cases fail at once.
		if((issue == null) || (user == null))
		{
			return false;
		}
		
		// The field is looked up on every call. If it no longer exists, the condition never
		// matches.
		CustomField cf = customFieldManager.getCustomFieldObject(userCustomFieldId);
		if(cf == null)
		{
			return false;
		}
		
		CustomFieldType cfType = cf.getCustomFieldType();
		try 
		{
			Object value = cf.getValue(issue);
			// Only single-user and multi-user picker types are checked. For any other field type
			// the method falls through to false.
			if(cfType instanceof UserCFType)
			{
				// For a single-user field the value is cast to User and compared with equals. An
				// empty field gives null and no match.
				User userVal = (User)value; 
				if(userVal != null && userVal.equals(user))
				{
					return true;
				}
			}
			else if(cfType instanceof MultiUserCFType)
			{
				// For a multi-user field the value is a list, and contains tests the user with
				// equals on each element.
				List<?> listVal = (List<?>)value;
				if(listVal != null && listVal.contains(user))
				{
					return true;
				}				
			}
		}
		catch (Exception ex)
		{
			// Any failure while reading or casting the value is logged and treated as no match,
			// not passed on to the caller.
			log.error(ex.getMessage(), ex);
		}
		
		return false;
	}
		
	public static UserCustomFieldCondition createInstance(FieldSecurityRestriction parent, String userCustomField)
	{
		UserCustomFieldCondition result = null;
		try 
		{
			ConditionBean bean = ConditionFactory.createConditionNode(UserCustomFieldCondition.class, 
					EasyMap.build(NODE_PROP_CONDITION_USER_CUSTOM_FIELD, userCustomField));
			
			result = new UserCustomFieldCondition(bean, parent);
		} 
		catch (InstantiationException e) 
		{
			// Construction fails only when the given field id is null. In that case the error is
			// logged and null is returned.
			Logger.getLogger(UserCustomFieldCondition.class).error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public String describe() 
	{
		CustomField cf = customFieldManager.getCustomFieldObject(userCustomFieldId);
		// A deleted field is still described, using its stored id, so a saved condition stays
		// listable after its field is removed.
		String fieldName = cf != null ? cf.getName() : String.format("Field '%s' has been deleted", userCustomFieldId);
		return String.format("User is in field <b>%s</b>", fieldName);
	}
	
	@Override
	public Condition copy() 
	{
		Condition cnd = createInstance(parent, userCustomFieldId);
		cnd.setAllow(allow());
		cnd.setAllowWrite(allowWrite());
		return cnd;
	}
}
