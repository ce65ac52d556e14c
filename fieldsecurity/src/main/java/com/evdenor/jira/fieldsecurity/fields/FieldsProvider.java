/*
 * Registers the standard fields and turns a FieldInfo into its processor. The static block
 * registers time tracking and assignee only when BuildInfo.STANDARD_FIELDS_ENABLED is true;
 * otherwise the registry stays empty. getProcessorPlugin returns the no-op processor for null, a
 * new CustomFieldProcessorPlugin per call for custom fields, the shared registered instance for a
 * known standard field, and the no-op processor otherwise.
 */
package com.evdenor.jira.fieldsecurity.fields;

import com.evdenor.jira.fieldsecurity.BuildInfo;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

public class FieldsProvider {

	public static final String TIMETRACKING = "timetracking";
	public static final String ASSIGNEE = "assignee";
	public static final String REPORTER = "reporter";

	/**
	 * Each entry's plugin is built once and shared by all callers.
	 */
	public static Map<String, StandardFieldData> stdFields = new HashMap<String, StandardFieldData>();

	static {
	    if (BuildInfo.STANDARD_FIELDS_ENABLED) {
	        stdFields.put(
	                TIMETRACKING,
	                new StandardFieldData(
	                        "Time Tracking",
	                        new TimeTrackingProcessorPlugin()));
	        stdFields.put(
                    ASSIGNEE,
                    new StandardFieldData(
                            "Assignee",
                            new AssigneeProcessorPlugin(new FieldInfo(
                                    ASSIGNEE))));
	    }
	}

	public static String getStandardFieldName(FieldInfo field) {
		StandardFieldData stdFieldData = stdFields.get(field.getFieldId());
		// Fields not in the registry get the name "UNDEF".
		if (stdFieldData == null) return "UNDEF";
		return stdFieldData.getName();
	}

	public static List<FieldInfo> getSupportedStdFields() {
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		// HashMap order is unspecified, so the list order may vary.
		for (String s : stdFields.keySet()) {
			fields.add(new FieldInfo(s));
		}
		return fields;
	}

	public static FieldProcessorPlugin getProcessorPlugin(FieldInfo field) {
		FieldProcessorPlugin errval = new DummyFieldProcessor();
		if (field == null)
			return errval;

		// Custom fields skip the registry.
		if (field.isCustomField())
			return new CustomFieldProcessorPlugin(field);
	    try {
			// An id not in the registry yields null, and the call on it throws. That exception is
			// logged as a warning and the no-op processor is returned.
			return stdFields.get(field.getFieldId()).getPlugin();
		} catch (Exception e) {
			Log.warn(e.getMessage(), e);
			return errval;
		}
	}

	/**
	 * Pairs a display name with the processor instance shared for that standard field.
	 */
	public static class StandardFieldData {

		private final String name;
		private final FieldProcessorPlugin plugin;

		public StandardFieldData(String name, FieldProcessorPlugin plugin) {
			this.name = name;
			this.plugin = plugin;
		}

		public String getName() {
			return name;
		}

		public FieldProcessorPlugin getPlugin() {
			return plugin;
		}

	}

}
