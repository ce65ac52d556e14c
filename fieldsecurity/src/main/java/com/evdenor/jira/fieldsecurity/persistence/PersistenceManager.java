/*
 * Contract for field-security scheme storage. It exposes the RootBean tree, creates new condition,
 * restriction and scheme beans, and persists the current state.
 */
package com.evdenor.jira.fieldsecurity.persistence;

import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RootBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;

public interface PersistenceManager {

    public void persist();

    public RootBean getRootBean();

    public ConditionBean createConditionBean();

    public RestrictionBean createRestrictionBean();

    public SchemeBean createSchemeBean();

}
