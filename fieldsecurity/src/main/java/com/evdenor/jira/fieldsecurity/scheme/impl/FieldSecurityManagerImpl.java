/*
 * Answers, per user and issue, which fields are hidden or read-only. It finds the scheme assigned
 * to the issue's project and, for each of that scheme's restrictions, lets the first matching
 * condition decide. It also creates, lists, assigns and removes schemes as wrappers over beans
 * held by the persistence manager, which persists after each structural change. It reads the
 * stored license data, verifies it, caches the result, and checks it against the Jira server id,
 * build date, evaluation period and user count.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.evdenor.jira.fieldsecurity.BuildInfo;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectLeadCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectRoleCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;
import com.evdenor.licensing.LicenseState;
import com.evdenor.licensing.LicensingUtils;
import com.evdenor.licensing.data.License;
import com.evdenor.licensing.jfs.JFSPublicKeyStoreParam;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.GenericCertificate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class FieldSecurityManagerImpl implements FieldSecurityManager 
{
	protected static Logger log = Logger.getLogger(FieldSecurityManagerImpl.class);

	protected CustomFieldManager customFieldManager;
	protected FieldSecuritySettings jfsSettings;
	protected PersistenceManager persistenceManager;

	/**
	 * Lazily filled cache of the deserialized license. It is set by getLicense and replaced by
	 * updateLicenseData.
	 */
	protected License license;

	public FieldSecurityManagerImpl(CustomFieldManager customFieldManager, FieldSecuritySettings jfsSettings, 
			PersistenceManager persistenceManager)
	{
		this.customFieldManager = customFieldManager;
		this.jfsSettings = jfsSettings;
		this.persistenceManager = persistenceManager;
	}

	@Override
	public List<FieldInfo> getHiddenFields(User user, Issue issue) 
	{
		List<FieldInfo> retval = new ArrayList<FieldInfo>();
		
		// The project is taken from the issue, so with no issue there is nothing to look up and
		// the list is empty.
		if(issue == null)
		{
			log.debug("getHiddenFields(user, issue) can't determine project if issue is null");
			return retval;
		}
		
		return getHiddenFields(user, issue, issue.getProjectObject());
	}

	@Override
	public List<FieldInfo> getHiddenFields(User user, Issue issue, Project project) 
	{
		return getSecuredFields(user, issue, project, false);
	}

	@Override
	public List<FieldInfo> getHiddenAndReadOnlyFields(User user, Issue issue) 
	{
		List<FieldInfo> retval = new ArrayList<FieldInfo>();
		
		if(issue == null)
		{
			log.debug("getReadOnlyFields(user, issue) can't determine project if issue is null");
			return retval;
		}
		
		return getHiddenAndReadOnlyFields(user, issue, issue.getProjectObject());
	}

	@Override
	public List<FieldInfo> getHiddenAndReadOnlyFields(User user, Issue issue, Project project) 
	{
		return getSecuredFields(user, issue, project, true);
	}	
	
	/**
	 * includeReadOnly false collects fields whose first matching condition denies access.
	 * includeReadOnly true also collects fields where that condition allows viewing but denies
	 * writing. A restriction with no matching condition adds nothing.
	 */
	protected List<FieldInfo> getSecuredFields(User user, Issue issue, Project project, boolean includeReadOnly) 
	{
		List<FieldInfo> retval = new ArrayList<FieldInfo>();

		if(project == null)
		{
			log.debug("getHiddenFields(user, issue, project): 'project' is null, returning empty list");
			return retval;
		}
		
		FieldSecurityScheme scheme = getSchemeForProject(project);
		if(scheme == null)
		{
			// With no scheme for the project, this returns an immutable empty list. The other
			// paths return a new ArrayList.
			return Collections.emptyList();
		}

		for(FieldSecurityRestriction restr : scheme.getRestrictions())
		{
			for(Condition cnd : restr.getConditions())
			{
				boolean matched = false;
				
				//Special cases
				if(cnd instanceof ProjectLeadCondition)
				{
					ProjectLeadCondition prleadcnd = (ProjectLeadCondition)cnd;
					matched = prleadcnd.matched(user, project);
				}
				else if(cnd instanceof ProjectRoleCondition)
				{
					ProjectRoleCondition prcnd = (ProjectRoleCondition)cnd;					
					matched = prcnd.matched(user, project);
				}
				else
				{
					matched = cnd.matched(user, issue);
				}
				
				
				// The first matching condition decides for the restriction
				if(matched)
				{
					// Example: a matching condition with allow true and allowWrite false leaves
					// the field out of the hidden list, but puts it in the hidden-and-read-only
					// list.
					if(includeReadOnly)
					{
						if(!cnd.allow() || !cnd.allowWrite())
						{
							retval.add(restr.getField());
						}
					}
					else if(!cnd.allow())
					{
						retval.add(restr.getField());
					}
					// The break stops at the first matching condition, so the order of a
					// restriction's conditions sets its precedence.
					break;
				}
			}
		}
		
		return retval;
	}

	@Override
	public boolean isGreenhopperAllowed(User user) 
	{
		FieldSecurityRestriction gh = getGreenhopperRestriction();
		for(Condition cnd : gh.getConditions())
		{
			// No issue is passed, so conditions that need an issue, such as the reporter or
			// user-field conditions, never match here.
			if(cnd.matched(user, null))
			{
				return cnd.allow();
			}
		}
		// If no condition matches, access is allowed.
		return true;
	}

	@Override
	public FieldSecurityRestriction getGreenhopperRestriction() 
	{
		// A new wrapper is built on every call, over the ghBean currently stored in the root bean.
		return new GreenhopperRestrictionImpl(persistenceManager.getRootBean().ghBean);
	}

	@Override
	public FieldSecurityScheme createScheme(String name, String desc) 
	{
		if(name == null)
		{
			throw new IllegalArgumentException("name cannot be null");
		}

		// Names are compared with case-sensitive equals, so "Default" and "default" can coexist.
		if(!isSchemeNameUnique(name))
		{
			throw new IllegalArgumentException("Scheme with name '" + name + "' already exists");
		}

		SchemeBean sb = persistenceManager.createSchemeBean();
		sb.setName(name);
		sb.setDescription(desc);

		// The bean is added to the root list before persist, so the new scheme is stored and is
		// visible to getSchemes on the next call.
		persistenceManager.getRootBean().schemes.add(sb);
		persistenceManager.persist();

		return new FieldSecuritySchemeImpl(sb);
	}

	@Override
	public boolean isSchemeNameUnique(String name) 
	{
		List<FieldSecurityScheme> schemes = getSchemes();
		synchronized(schemes)
		{
			for(FieldSecurityScheme s : schemes)
			{
				if(name.equals(s.getName()))
				{
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public FieldSecurityScheme getSchemeForProject(Project p) 
	{
		// Schemes are scanned in stored order, and the first one whose project list contains the
		// project is returned.
		for(FieldSecurityScheme scheme : getSchemes())
		{
			if(scheme.getProjects().contains(p))
			{
				return scheme;
			}
		}
		return null;
	}

	@Override
	public void setSchemeForProject(Project p, FieldSecurityScheme scheme) 
	{
		if(p == null)
		{
			throw new IllegalArgumentException("Project argument can not be null");
		}
		
		// The project is first removed from its current scheme, so it does not stay listed in two
		// schemes. Passing a null scheme just unassigns the project.
		FieldSecurityScheme currentScheme = getSchemeForProject(p);
		if(currentScheme != null)
		{
			currentScheme.removeProject(p);
		}
		
		if(scheme != null)
		{
			scheme.assignToProject(p);
		}
	}
	
	@Override
	public List<FieldSecurityScheme> getSchemes()
	{
		// A new list of new wrappers is built on each call. Changing this list does not change the
		// stored schemes.
		List<FieldSecurityScheme> schemes = new LinkedList<FieldSecurityScheme>();
		for(SchemeBean sb : persistenceManager.getRootBean().schemes)
		{
			schemes.add(new FieldSecuritySchemeImpl(sb));
		}
		return schemes;
	}

	@Override
	public FieldSecurityScheme getScheme(long id) 
	{
		for(FieldSecurityScheme scheme : getSchemes())
		{
			if(scheme.getId() == id)
			{
				return scheme;
			}
		}
		return null;
	}

	@Override
	public void removeScheme(FieldSecurityScheme scheme) 
	{
		// The bean is removed from the root list and the change is persisted immediately.
		persistenceManager.getRootBean().schemes.remove(scheme.getBean());
		persistenceManager.persist();
	}	
	
	@Override
	public LicenseState isValidLicense() 
	{
		// The result starts as NONE, which is returned when no license can be loaded.
		LicenseState result = LicenseState.NONE;
		
		License license = getLicense();
		if(license != null)
		{
			result = LicenseState.VALID;
			
			JiraLicenseManager jlm = (JiraLicenseManager)ComponentManager.getComponentInstanceOfType(JiraLicenseManager.class);
			String serverId = jlm.getServerId();
			
			// A license is valid only on the Jira server whose id it names.
			if(!serverId.equals(license.getServerId()))
			{
				log.debug("Wrong server id: license='" + license.getServerId() + "'; jira='" + serverId + "'");
				return LicenseState.WRONG_SERVER_ID;
			}
			else if(BuildInfo.getReleaseDate().after(license.getSupportedTill()))
			{
				return LicenseState.EXPIRED;
			}
			else 
			{
				switch(license.getLicenseType())
				{
					case EVALUATION:
						// Before validTill an evaluation license is VALID. For one calendar month
						// after validTill it is EXPIRED, and after that month it is NONE.
						if(new Date().after(license.getValidTill()))
						{
							Calendar cal = Calendar.getInstance();
							cal.setTime(license.getValidTill());
							cal.add(Calendar.MONTH, 1);
							
							if(new Date().after(cal.getTime()))
							{
								return LicenseState.NONE;
							}
							else
							{
								return LicenseState.EXPIRED;	
							}
						}	
						else
						{
							return LicenseState.VALID;
						}
					case COMMERCIAL:
						{
							LicenseDetails jiraLicenseDetails = jlm.getLicense();
							int jiraNumberOfUsers = jiraLicenseDetails.getMaximumNumberOfUsers();
							
							// The license's product code is compared with six fixed codes, each
							// giving a user limit. A limit of -1 skips the user check. An
							// unmatched code keeps the limit at 0.
							String code = license.getProduct().getCode();
							int maxNumOfUsers = 0;
							if(new ObfuscatedString(new long[]{-8472832932689314825L, 941230794645385349L, -505544171545471310L}).toString().equals(code))
							{
								maxNumOfUsers = 10;
							}
							else if(new ObfuscatedString(new long[]{-8153807208668965011L, 8888352543029717513L, -6498075137096871948L}).toString().equals(code))
							{
								maxNumOfUsers = 25;
							}
							else if(new ObfuscatedString(new long[]{-4495675542729430148L, -2932484600296383104L, 6845434083456150705L}).toString().equals(code))
							{
								maxNumOfUsers = 50;
							}
							else if(new ObfuscatedString(new long[]{-3440666799998358540L, -4465317966708658707L, 950137388045922991L}).toString().equals(code))
							{
								maxNumOfUsers = 100;
							}
							else if(new ObfuscatedString(new long[]{-6802352739285893571L, -2004555734775230495L, 6401432719566726382L}).toString().equals(code))
							{
								maxNumOfUsers = -1;
							}
							else if(new ObfuscatedString(new long[]{-7617336642673444060L, 6812827356295293010L, -4932565459261081762L}).toString().equals(code))
							{
								maxNumOfUsers = -1;
							}

							// With a limit, a Jira license with a negative maximum user count is
							// rejected, and so is one whose maximum is above the limit. Example:
							// limit 25 with a Jira maximum of 50 gives WRONG_MAX_USERS_COUNT,
							// while a Jira maximum of 25 passes.
							if(maxNumOfUsers >= 0)
							{
								if(jiraNumberOfUsers < 0)
								{
									return LicenseState.WRONG_MAX_USERS_COUNT;
								}
								if(maxNumOfUsers < jiraNumberOfUsers)
								{
									return LicenseState.WRONG_MAX_USERS_COUNT;
								}
							}

							// The break leads to returning result, which is still VALID at this
							// point.
							break;
						}
					// Any other license type is treated as no license.
					default:	
						return LicenseState.NONE; 
				}
			}
			
		}
		return result;
	}	
	
	@Override
	public License getLicense() 
	{
		try
		{
			// Only a successful load is cached. Empty data or a failure returns null and is
			// retried on the next call.
			if(license == null)
			{
				String data = jfsSettings.getLicenseRawData();
				if((data == null) || (data.length() == 0))
				{
					log.debug("getLicense(): null or empty data received from getLicenseRawData() - returning null");
					return null;
				}
	
				LicenseContent content = getLicenseContent(data);		
				license = LicensingUtils.deserialize(content.getExtra().toString());
			}
		}
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			return null;
		}
		
		return license;
	}
	
	protected LicenseContent getLicenseContent(String data) throws Exception
	{
		// The stored data is Base64 text, and is decoded to the raw bytes that verify expects.
		byte[] rawdata = Base64.decodeBase64(data.getBytes());
		
		LicenseManager manager = LicensingUtils.getManager(JFSPublicKeyStoreParam.class);

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
	    {
			// verify runs with the context class loader set to the one that loaded
			// GenericCertificate. The finally block puts the thread's previous loader back, even
			// when verification throws.
			Thread.currentThread().setContextClassLoader(GenericCertificate.class.getClassLoader());
			LicenseContent content = manager.verify(rawdata);
			return content;
	    } 
	    finally
	    {
	    	Thread.currentThread().setContextClassLoader(cl);
	    }
	}
	@Override
	public void updateLicenseData(String data) throws Exception
	{
		// The previous license is kept so that the cache can be restored if the new data is
		// rejected.
		License _license = license;
		try
		{
			LicenseContent content = getLicenseContent(data);
			log.trace(content);
			// The new license goes into the cache before the check, because isValidLicense reads
			// it through getLicense, which returns the cached value.
			license = LicensingUtils.deserialize(content.getExtra().toString());
			LicenseState licenseState = isValidLicense();
			if(licenseState != LicenseState.VALID)
			{
				throw new Exception("Invalid JFS License (" + licenseState.toString() + ")");
			}
			
			// The stored raw data is replaced only after the new license has verified and checked
			// VALID. Any failure leaves the old stored data in place.
			jfsSettings.removeLicenseRawData();

			//If newlicense is invalid, exception should be thrown before get here
			jfsSettings.setLicenseRawData(data);
		}
		catch (Exception ex)
		{
			// Whatever failed, the previous cached license is restored and the exception is thrown
			// again to the caller.
			license = _license;
			throw ex;
		}
	}


}
