/*
 * Names of the properties, attributes included, used in the legacy node store, plus the values the
 * type property can take. The loader uses Value.TYPE_RESTRICTION and Value.TYPE_CONDITION to build
 * its node lookups, and it reads customField, conditionClass, allow and projectId as literals
 * equal to the constants here.
 */
package com.evdenor.jira.fieldsecurity.persistence;

public class NodeProperty {

    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String URL_PATTERN_SET_VERSION = "url pattern set version";
    public static final String URL_PATTERN = "url pattern";
    public static final String PAGE_PROCESSOR = "page processor";
    public static final String URI = "uri";
    public static final String CONTENT_TYPE = "contentType";
    public static final String CUSTOM_FIELD = "customField";
    public static final String CONDITION_CLASS = "conditionClass";
    public static final String ALLOW = "allow";

    public static final String PROJECT_ID = "projectId";

    public static final String LICENSE_DATA = "data";

    public static final String GLOBAL_SETTINGS_BLOCK_UNKNOWN_URLS = "block unknown urls";
    public static final String GLOBAL_SETTINGS_STORE_UNKNOWN_URLS = "store unknown urls";
    public static final String GLOBAL_SETTINGS_LOG_LEVEL = "log level";

    /**
     * Although not declared static, this inner class holds only compile-time constants, so they
     * are read as NodeProperty.Value.X without any instance.
     */
    public class Value {
        public static final String TYPE_URL_PATTERN = "url pattern";
        public static final String TYPE_URI = "uri";
        public static final String TYPE_GLOBAL_SETTINGS = "global settings";
        public static final String TYPE_CONDITION = "condition";
        public static final String TYPE_SCHEME = "scheme";
        public static final String TYPE_PROJECT = "project";
        public static final String TYPE_LICENSE = "license";
        public static final String TYPE_RESTRICTION = "restriction";
        public static final String TYPE_CUSTOM_FIELD_HISTORY = "custom field history";
    }
}
