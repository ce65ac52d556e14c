/*
 * A condition that matches a user by comparing the user's name with a fixed user name stored in
 * the condition node. The constructor rejects a node without that name, and createInstance and
 * copy build a new node holding it.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class SingleUserCondition extends AbstractCondition 
{
	private static final Logger log = Logger.getLogger(SingleUserCondition.class); 
	
	private static final String NODE_PROP_USER_NAME = "userName";
	
	/**
	 * Field initializers run after the super constructor returns, so the node is already set up
	 * when this property is read, and the null check in the constructor sees the result.
	 */
	protected String userName = getNodeProperty(NODE_PROP_USER_NAME);

	
	public SingleUserCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException 
	{
		super(bean, parent);
		
		// The constructor guarantees that userName is non-null, which matched relies on.
		if(userName == null)
		{
			throw new InstantiationException(String.format(
					"Can not instantiate %s for node %s: 'group' property not set", getClass(), getId()));				
		}
	}

	@Override
	public boolean matched(User user, Issue issue) 
	{
		// For a null user, or a user with a null name, name is null. The reference comparison is
		// then against a non-null userName and gives false. Otherwise the match is a
		// case-sensitive equals, so "Bob" does not match "bob".
		String name = user == null ? null : user.getName();
		return name == null ? name == userName : name.equals(userName);
	}
    
	public static SingleUserCondition createInstance(FieldSecurityRestriction parent, String userName)
	{
		SingleUserCondition result = null;
		try 
		{
			ConditionBean bean = ConditionFactory.createConditionNode(SingleUserCondition.class, 
					EasyMap.build(NODE_PROP_USER_NAME, userName));
			
			result = new SingleUserCondition(bean, parent);
		} 
		catch (InstantiationException e) 
		{
			// On failure the error is logged and null is returned, and copy passes that null on.
			log.error(e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public String describe() 
	{
		// The name is wrapped in HTML bold tags, so the result is meant for HTML output.
		return String.format("Single user <b>%s</b>", userName);
	}
	
	@Override
	public Condition copy() 
	{
		Condition cnd = createInstance(parent, userName);
		cnd.setAllow(allow());
		cnd.setAllowWrite(allowWrite());
		return cnd;
	}
}
