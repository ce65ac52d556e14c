/*
 * Identifies an issue field by its id string and gives it equality, hashing and ordering. Names
 * are resolved on demand: custom fields through the custom field manager, and other fields through
 * FieldsProvider. The sort order puts all standard fields first, by name, followed by custom
 * fields in the custom fields' own order.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;

public class FieldInfo implements Comparable<FieldInfo>
{
	private String fieldId;
	
	/**
	 * @param fieldId can't be null
	 */
	public FieldInfo(String fieldId)
	{
		if(fieldId == null)
		{
			throw new IllegalArgumentException("'fieldId' can not be null");
		}
		setFieldId(fieldId);
	}
	
	public FieldInfo(CustomField field)
	{
		if(field == null)
		{
			throw new IllegalArgumentException("'field' can not be null");
		}
		setFieldId(field.getId());
	}
	
	/**
	 * The lookup runs on every call. For a standard field id it is expected to find nothing and
	 * return null, which getName uses to tell the two kinds apart.
	 */
	public CustomField getCustomField()
	{
		return ComponentManager.getInstance().getCustomFieldManager().getCustomFieldObject(fieldId);
	}
	
	/**
	 * @param fieldId can't be null
	 */
	public void setFieldId(String fieldId) 
	{
		if(fieldId == null)
		{
			throw new IllegalArgumentException("'fieldId' can not be null");
		}
		
		this.fieldId = fieldId;
	}

	public String getFieldId() 
	{
		return fieldId;
	}
	
	public String getName()
	{
		CustomField cf = getCustomField();
		if(cf != null)
		{
			return cf.getName();
		}
		else
		{
			return FieldsProvider.getStandardFieldName(this); 
		}
	}
	
	public boolean isCustomField()
	{
		// The regex must match the whole id, so only ids that start with "customfield_" count as
		// custom.
		return getFieldId().matches("customfield_.*");
	}

	/**
	 * Equality and the hash code depend only on the id, so two instances for the same field are
	 * interchangeable as set members or map keys.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if(!(obj instanceof FieldInfo))
		{
			return false;
		}
		else
		{
			return getFieldId().equals(((FieldInfo)obj).getFieldId());
		}
	}

	@Override
	public int hashCode() 
	{
		return getFieldId().hashCode();
	}
	
	@Override
	public int compareTo(FieldInfo o)
	{
		if(o == null)
		{
			throw new NullPointerException(); 
		}
		
		// Example: comparing a custom field with a standard field returns 1, and the reverse
		// returns -1, so in a sorted list standard fields always come before custom fields.
		boolean isCustomField = isCustomField();
		boolean oIsCustomField = o.isCustomField();
		
		if(isCustomField && !oIsCustomField)
		{
			return 1;
		}
		
		if(isCustomField && oIsCustomField)
		{
			// When both are custom, the order is delegated to CustomField.compareTo, on the
			// objects looked up by id.
			return this.getCustomField().compareTo(o.getCustomField());
		}
		
		if(!isCustomField && oIsCustomField)
		{
			return -1;
		}
		
		if(!isCustomField && !oIsCustomField)
		{
			// When both are standard, the display names are compared, case-sensitively.
			return this.getName().compareTo(o.getName());
		}
		
		return 0;
	}
}
