/*
 * Declares a named, described scheme that creates and holds field restrictions, tracks the
 * projects it is assigned to, can be copied or deleted, and exposes its stored state as a
 * SchemeBean.
 */
package com.evdenor.jira.fieldsecurity.scheme;

import com.atlassian.jira.project.Project;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;

import java.util.List;

public interface FieldSecurityScheme {

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public FieldSecurityRestriction createRestriction(FieldInfo field);

    public List<FieldSecurityRestriction> getRestrictions();

    public FieldSecurityRestriction getRestriction(long id);

    public void removeRestriction(FieldSecurityRestriction restr);

    public long getId();

    /**
     * Takes no target, unlike FieldSecurityRestriction.copy, which needs the scheme to copy into.
     */
    public FieldSecurityScheme copy();

    public void delete();

    List<Project> getProjects();

    public void assignToProject(Project project);

    public void removeProject(Project project);

    public SchemeBean getBean();
}
