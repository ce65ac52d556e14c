/*
 * Creates conditions in two ways. getInstance rebuilds a Condition from a stored bean by
 * reflection, loading the class named in the bean and calling its (ConditionBean,
 * FieldSecurityRestriction) constructor. createConditionNode makes a new bean through the
 * PersistenceManager component for a given condition class. Each new bean starts with allow set to
 * true and records the class name that the AbstractCondition constructor later checks.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import java.lang.reflect.Constructor;
import java.util.Map;

public class ConditionFactory {
    public static Condition getInstance(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        try {

            String className = bean.getConditionClass();
            if (className == null) {
                throw new InstantiationException("Can not instantiate Condition from bean " + bean + ": conditionClass attribute not set");
            }
            Class<?> cndClass = Class.forName(className);
            Constructor<?> constr = cndClass.getConstructor(ConditionBean.class, FieldSecurityRestriction.class);
            // Every concrete condition must keep a public constructor with exactly these two
            // parameter types, or getConstructor fails here.
            return (Condition) constr.newInstance(bean, parent);
        } catch (InstantiationException ex) {
            // An InstantiationException passes through unchanged; any other failure, such as an
            // unknown class name or a reflection error, is rewrapped as an InstantiationException
            // that names the bean.
            throw ex;
        } catch (Exception e) {
            throw new InstantiationException("Can not instantiate Condition from bean " + bean + ": " + e.getMessage());
        }
    }

    public static ConditionBean createConditionNode(Class<? extends Condition> clazz) {
        return createConditionNode(clazz, null);
    }

    public static ConditionBean createConditionNode(Class<? extends Condition> clazz, Map<String, Object> properties) {
        PersistenceManager persistenceManager = ComponentManager
                .getOSGiComponentInstanceOfType(PersistenceManager.class);
        final ConditionBean cb = persistenceManager.createConditionBean();
        cb.setConditionClass(clazz.getName());
        cb.setAllow(true);
        // Without properties the bean keeps the map the persistence manager gave it; a given map
        // replaces that map rather than being merged into it.
        if(properties != null) {
            cb.properties = properties;
        }
        return cb;
    }
}
