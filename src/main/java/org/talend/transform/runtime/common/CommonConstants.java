/*
 * Shared constants for the transform runtime: boolean strings, marker values and attribute names,
 * resource folder names, integer codes for extracting date parts and for date arithmetic, built-in
 * function names, and property keys.
 */
package org.talend.transform.runtime.common;

public class CommonConstants {
	
    /**
     * Built from Boolean.toString, so these are the strings "true" and "false".
     */
    public static final String TRUE = Boolean.TRUE.toString();
    public static final String FALSE = Boolean.FALSE.toString();

    /**
     * Sentinel strings: any code that compares values against them depends on this exact text, so
     * changing it changes what is recognised.
     */
    public static final String NULL_VALUE = "_osdt987Null";
    public static final String MISSING_VALUE = "_789odtMissing";
    
    /**
     * NULL_VALUE starts with this prefix, while MISSING_VALUE and the two attribute names below do
     * not.
     */
    public static final String ELEM_ATTR_PREFIX = "_osdt";
    public static final String QUALIFIED_FIELD_POSITION_ATTR = "__talendQualFieldPos";
    public static final String EMPTY_ARRAY_ATTR = "__osdt__empty_array";
    
    
    /**
     * Separates segments in resource paths, such as paths under the folders below.
     */
    public static final char RESOURCE_SEPARATOR = '/';

    public static final String MAPS_FOLDER = "Maps";
    public static final String STRUCTURES_FOLDER = "Structures";
    public static final String SAMPLE_FOLDER = "Sample Data";
    public static final String STUDIO_PROPERTIES_EXTENSION = "properties";

    /**
     * Codes 1 to 13 for the date or time part to extract; they reuse the same numbers as the ADD_
     * codes, so an int alone does not say which set it belongs to.
     */
    public static final int EXTRACT_DATE = 1;
    public static final int EXTRACT_TIME = 2;
    public static final int EXTRACT_YEAR = 3;
    public static final int EXTRACT_MONTH = 4;
    public static final int EXTRACT_DAY_OF_MONTH = 5;
    public static final int EXTRACT_HOUR = 6;
    public static final int EXTRACT_MINUTE = 7;
    public static final int EXTRACT_SECOND = 8;
    public static final int EXTRACT_MILLISECOND = 9;
    public static final int EXTRACT_TIMEZONE = 10;
    public static final int EXTRACT_DAY_OF_YEAR = 11;
    public static final int EXTRACT_DAY_OF_WEEK = 12;
    public static final int EXTRACT_WEEK_OF_YEAR = 13;

    /**
     * Codes 1 to 8 for the unit added in date arithmetic, overlapping the EXTRACT_ values.
     */
    public static final int ADD_YEARS = 1;
    public static final int ADD_MONTHS = 2;
    public static final int ADD_WEEKS = 3;
    public static final int ADD_DAYS = 4;
    public static final int ADD_HOURS = 5;
    public static final int ADD_MINUTES = 6;
    public static final int ADD_SECONDS = 7;
    public static final int ADD_MILLISECONDS = 8;

    /**
     * Function names as plain strings, so lookups by name must match this exact case and spelling.
     */
    public static final String ITERSEQ = "SimpleLoop";
    public static final String ITERSORTKEYASCENDING = "AscendingSort";
    public static final String ITERSORTKEYDESCENDING = "DescendingSort";
    public static final String GETCONTEXTVARIABLE = "GetContextVariable";
    public static final String GETPROP = "GetMapProperty";
    public static final String EXECUTEMAP = "ExecuteMap";
    public static final String GETVARIABLE = "GetVariable";
    public static final String DATABASECOLUMN = "DatabaseColumn";
    public static final String GETVALUEFROMEXTERNALMAP = "GetValueFromExternalMap";
    public static final String PUTVALUETOEXTERNALMAP = "PutValueToExternalMap";
    public static final String DB_LOOKUP_CACHE = "lookupCache";
    public static final String DB_LOOKUP_OUTPUT_COLUMN = "Output Column";

    /**
     * Keys for properties and variables: the dotted ones are namespaced, while the last two use an
     * upper-case name.
     */
    public static final String IGNORE_SKIP_LINES_PROPERTY = "IgnoreSkipLines";
	public static final String MULTIPART_PROPERTY = "org.talend.transform.io.multipart";
	public static final String TRANSFORM_EXTERNAL_MAP = "org.talend.transform.externalmap";
	public static final String ALLOW_JAVA_CALL_PROPERTY = "org.talend.transform.dsql.allowJavaCall";
	public static final String TEST_RUN_OUTPUT_SINGLE_ELEM_XPATH = "org.talend.transform.test_run_output_single_elem_xpath";
	public static String TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH = "org.talend.transform.test_run_output_single_elem_index";
	public static String TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH_ATTR = "__talendAttrElemIndexedPath";
	public static final String EXECUTION_PROPERTIES_VARIABLE = "org.talend.transform.runtime.execution.properties";
	public static final String DATABASE_EXECUTOR_VARIABLE = "org.talend.transform.runtime.base.map.executor.MapExecutionDatabase";
	public static final String XQUERY_TIMING_TRACE_PROPERTY = "TDM_XQUERY_TIMING_TRACE";
	public static final String XQUERY_EAGER_EVALUATION_PROPERTY = "TDM_XQUERY_EAGER_EVALUATION";

}
