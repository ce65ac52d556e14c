/*
 * A condition that matches when the given user is the issue's reporter. It is built through
 * createInstance from a fresh condition node, and copy rebuilds it that way under the same parent,
 * carrying over the allow and allowWrite flags.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class ReporterCondition extends AbstractCondition 
{
	public ReporterCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException 
	{
		super(bean, parent);
	}

	@Override
	public boolean matched(User user, Issue issue) 
	{
		// Without an issue there is no reporter to compare, so a null issue never matches.
		if(issue == null)
		{
			return false;
		}
		
		// A null user never matches either: a null reporter is rejected first, and otherwise
		// equals is called on the reporter, not on the user.
		User reporter = issue.getReporterUser();
		return reporter != null && reporter.equals(user);
	}

	public static ReporterCondition createInstance(FieldSecurityRestriction parent)
	{
		ReporterCondition result = null;
		try 
		{
			ConditionBean bean = ConditionFactory.createConditionNode(ReporterCondition.class);
			result = new ReporterCondition(bean, parent);
		} 
		catch (InstantiationException e) 
		{
			// A failed construction is only logged, so callers such as copy can receive null.
			Logger.getLogger(ReporterCondition.class).error(e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public String describe() 
	{
		return "Reporter of the Issue";
	}

	@Override
	public Condition copy() 
	{
		Condition cnd = createInstance(parent);
		cnd.setAllow(allow());
		cnd.setAllowWrite(allowWrite());
		return cnd;
	}
}
