/*
 * Wraps a SchemeBean and exposes its name, description, restrictions and assigned project ids as
 * live objects. Each mutator edits the bean and then calls persist() on the PersistenceManager.
 * Scheme-wide rules, such as unique names and scheme removal, are delegated to the
 * FieldSecurityManager, which is looked up on each call. Restriction objects are rebuilt from the
 * beans on every read, and that read also deletes any restriction whose custom field no longer
 * resolves.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.AllCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class representing Field Security Scheme
 *
 */
public class FieldSecuritySchemeImpl extends PersistentEntity implements FieldSecurityScheme {

	private Logger log = Logger.getLogger(FieldSecuritySchemeImpl.class);
	private SchemeBean bean;

	public FieldSecuritySchemeImpl(SchemeBean bean) {
		this.bean = bean;
	}

	public SchemeBean getBean() {
		return bean;
	}

	public long getId() {
		return bean.getId();
	}

	public String getDescription() {
		// A missing description reads as the empty string, which matches what setDescription
		// stores for null.
		return bean.getDescription() == null ? "" : bean.getDescription();
	}

	public void setDescription(String desc) {
		if (desc == null) {
			desc = "";
		}
		bean.setDescription(desc);
		getPersistenceManager().persist();
	}

	public String getName() {
		return bean.getName() == null ? "Unnamed" : bean.getName();
	}

	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Scheme name cannot be null");
		}
		// The uniqueness check is skipped when the name is unchanged, so saving the current name
		// does not fail against the scheme itself.
		if (!name.equals(getName()) && !getManager().isSchemeNameUnique(name)) {
			throw new IllegalArgumentException("Scheme name is not unique");
		}
		bean.setName(name);
		getPersistenceManager().persist();
	}

	public FieldSecurityScheme copy() {
		// Each restriction copy goes through createRestriction on the new scheme, so its bean and
		// default condition are set up and persisted there.
		FieldSecurityScheme scheme = getManager().createScheme("Copy of " + getName(), getDescription());
		for (FieldSecurityRestriction rstr: getRestrictions()) {
			rstr.copy(scheme);
		}
		return scheme;
	}

	private FieldSecurityManager getManager() {
		return ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
	}

	public void delete() {
		getManager().removeScheme(this);
	}

	public List<FieldSecurityRestriction> getRestrictions() {
		// Iterates over a copy because r.delete() below removes beans from the scheme's list
		// during the loop.
		List<RestrictionBean> beans = new ArrayList<RestrictionBean>(bean.getRestrictions());
		List<FieldSecurityRestriction> restrictions = new ArrayList<FieldSecurityRestriction>(beans.size());
		for (RestrictionBean rb: beans) {
			FieldSecurityRestrictionImpl r = new FieldSecurityRestrictionImpl(rb, this);
			FieldInfo fi = r.getField();
			if (fi.isCustomField()) {
				// A custom field id that no longer resolves causes the restriction to be deleted
				// and persisted as a side effect of this read.
				if (fi.getCustomField() == null) {
					long id = r.getId();
					r.delete();
					log.debug("Restriction "+id+" for scheme "+getId()+" has been deleted due to unexistent field (possibly deleted by user?)");
					continue;
				}
			}
			restrictions.add(r);
		}
		Collections.sort(restrictions, new Comparator<FieldSecurityRestriction>() {
			public int compare(FieldSecurityRestriction o1, FieldSecurityRestriction o2) {
				FieldInfo field1 = o1.getField();
				FieldInfo field2 = o2.getField();
				// A restriction with a null field sorts ahead of the one it is compared with; all
				// others use FieldInfo ordering.
				return field1 == null ? -1 : field1.compareTo(field2);
			}
		});
		return restrictions;
	}

	public FieldSecurityRestriction createRestriction(FieldInfo field) {
		FieldSecurityRestriction rstr = null;
		// The bean is added and persisted before the wrapper is built, and adding the default
		// condition then persists again.
		RestrictionBean rb = getPersistenceManager().createRestrictionBean();
		rb.setFieldId(field.getFieldId());
		bean.getRestrictions().add(rb);
		getPersistenceManager().persist();
		rstr = new FieldSecurityRestrictionImpl(rb, this);
		//by default we set one ALL condition
		rstr.addCondition(AllCondition.createInstance(rstr));
		return rstr;
	}

	public FieldSecurityRestriction getRestriction(long restrictionId) {
		// Each lookup rebuilds the list, so a lookup can also purge restrictions whose custom
		// fields have vanished.
		List<FieldSecurityRestriction> rests = getRestrictions();
		synchronized (rests) {
			for (FieldSecurityRestriction r: rests) {
				if (r.getId() == restrictionId) {
					return r;
				}
			}
		}
		return null;
	}

	public void removeRestriction(FieldSecurityRestriction restriction) {
		bean.getRestrictions().remove(restriction.getBean());
		getPersistenceManager().persist();
	}

	public void assignToProject(Project p) {
		// A project that is already present is only logged; the add and the persist still run.
		if (bean.projects.contains(p.getId())) {
			log.debug("Project "+p+" already assigned to scheme "+this);
		}
		bean.projects.add(p.getId());
		getPersistenceManager().persist();
	}

	public List<Project> getProjects() {
		ProjectManager pm = ComponentManager.getInstance().getProjectManager();
		List<Project> projects = new ArrayList<Project>(bean.projects.size());
		for (Long pid: bean.projects) {
			// Ids whose project no longer resolves are skipped here but stay in the bean.
			Project projectObj = pm.getProjectObj(pid);
			if (projectObj != null) {
				projects.add(projectObj);
			}
		}
		return projects;
	}

	public void removeProject(Project p) {
		log.debug(String.format("Removing project %s (%s) from scheme %s (%s)", p.getId(), p.getKey(), getId(), getName()));
		bean.projects.remove(p.getId());
		getPersistenceManager().persist();
	}
}
