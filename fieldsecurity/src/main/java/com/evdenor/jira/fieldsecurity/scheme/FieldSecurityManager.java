/*
 * Declares the field security service: for a user and an issue it returns the hidden fields, or
 * the hidden and read-only fields, with overloads that also take a target project. It also
 * creates, finds, removes and assigns schemes to projects, checks that a scheme name is unique,
 * reads and updates license data, and exposes a Greenhopper permission check alongside a
 * restriction object of its own.
 */
package com.evdenor.jira.fieldsecurity.scheme;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.evdenor.licensing.LicenseState;
import com.evdenor.licensing.data.License;

import java.util.List;

public interface FieldSecurityManager {

    List<FieldInfo> getHiddenFields(User user, Issue issue);

    List<FieldInfo> getHiddenFields(User user, Issue issue, Project targetProject);

    List<FieldInfo> getHiddenAndReadOnlyFields(User user, Issue issue);

    List<FieldInfo> getHiddenAndReadOnlyFields(User user, Issue issue, Project targetProject);

    List<FieldSecurityScheme> getSchemes();

    FieldSecurityScheme createScheme(String name, String description);

    void removeScheme(FieldSecurityScheme scheme);

    FieldSecurityScheme getScheme(long id);

    FieldSecurityScheme getSchemeForProject(Project project);

    void setSchemeForProject(Project project, FieldSecurityScheme scheme);

    boolean isSchemeNameUnique(String name);

    LicenseState isValidLicense();

    License getLicense();

    /**
     * Declared with throws Exception, so callers must handle any failure raised while applying new
     * license data.
     */
    void updateLicenseData(String licenseData) throws Exception;

    boolean isGreenhopperAllowed(User user);

    FieldSecurityRestriction getGreenhopperRestriction();
}
