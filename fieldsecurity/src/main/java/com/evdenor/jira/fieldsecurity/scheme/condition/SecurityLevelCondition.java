/*
 * A condition whose matched method returns false for every input, and whose describe, copy and
 * createInstance methods all return null. Its only state is the issue security level manager,
 * which is fetched when an instance is built and is not read by any method here.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

@Deprecated
public class SecurityLevelCondition extends AbstractCondition 
{
	IssueSecurityLevelManager issueSecurityLevelManager = ManagerFactory.getIssueSecurityLevelManager();
	
	public SecurityLevelCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException 
	{
		super(bean, parent);
	}

	@Override
	public boolean matched(User user, Issue issue) 
	{
		// Both branches return false, so the result does not depend on the issue or the user.
		if((issue != null) && (user != null))
		{
			return false;
		}
		
		return false;
	}

	@Override
	public String describe() 
	{
		return null;
	}
	
	@Override
	public Condition copy() 
	{
		return null;
	}

	public static SecurityLevelCondition createInstance(String conditionSecurityLevel) 
	{
		return null;
	}
}
