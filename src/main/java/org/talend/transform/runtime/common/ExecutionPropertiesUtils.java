/*
 * Reads and writes execution options in a loosely typed property map. Getters accept a null map or
 * a value of the wrong type and then return false or null. Setters create a HashMap when given
 * null and return the map written to, so callers must keep the return value. Booleans are stored
 * as the strings "true" or "false" but can be read back from either String or Boolean values.
 */
package org.talend.transform.runtime.common;

import java.util.HashMap;
import java.util.Map;

public class ExecutionPropertiesUtils {
  public static boolean ignoreSkipLines(Map<String, Object> props) {
    return getBoolean(props, "IgnoreSkipLines");
  }

  public static Map<String, Object> setIgnoreSkipLines(Map<String, Object> props,
          boolean ignoreSkipLines) {
    return setBoolean(props, "IgnoreSkipLines", ignoreSkipLines);
  }

  public static boolean isMultiPart(Map<String, Object> props) {
    return getBoolean(props, "org.talend.transform.io.multipart");
  }

  public static Map<String, Object> setMultiPart(Map<String, Object> props, boolean multipart) {
    return setBoolean(props, "org.talend.transform.io.multipart", multipart);
  }

  public static boolean isAllowJavaCall(Map<String, Object> props) {
    return getBoolean(props, "org.talend.transform.dsql.allowJavaCall");
  }

  public static Map<String, Object> setAllowJavaCall(Map<String, Object> props,
          boolean allowJavaCall) {
    return setBoolean(props, "org.talend.transform.dsql.allowJavaCall", allowJavaCall);
  }

  public static String getOutputSingleElemXPath(Map<String, Object> props) {
    return getString(props, "org.talend.transform.test_run_output_single_elem_xpath");
  }

  public static Map<String, Object> setOutputSingleElemXPath(Map<String, Object> props,
          String outputSingleElemXPath) {

    return setString(props, "org.talend.transform.test_run_output_single_elem_xpath", outputSingleElemXPath);
  }

  public static String getOutputSingleElemIndexedPath(Map<String, Object> props) {
    return getString(props, CommonConstants.TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH);
  }

  public static Map<String, Object> setOutputSingleElemIndexedPath(Map<String, Object> props,
    		       String outputSingleElemIndexedPath) {
    return setString(props, CommonConstants.TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH, outputSingleElemIndexedPath);
  }

  public static String getString(Map<String, Object> props, String key) {

    Object value = getObject(props, key);
    // A non-String value, such as a Boolean stored directly, reads as null.
    return value != null && value instanceof String ? (String) value : null;
  }

  public static Object getObject(Map<String, Object> props, String key) {
    return props != null ? props.get(key) : null;
  }

  /**
   * Strings go through Boolean.valueOf, so only "true" in any letter case is true, e.g. "yes" and
   * "1" read as false; a missing key, a null map or any other type also reads as false.
   */
  public static boolean getBoolean(Map<String, Object> props, String key) {
    Object value = getObject(props, key);
    if (value instanceof String)
      return Boolean.valueOf((String) value);

    if (value instanceof Boolean)
      return (boolean) value;

    return false;
  }

  public static Map<String, Object> setBoolean(Map<String, Object> props, String key, boolean bool) {
    return setString(props, key, Boolean.toString(bool));
  }

  /**
   * The given map is changed in place, so an unmodifiable map throws. A null value is stored as an
   * entry rather than removing the key.
   */
  public static Map<String, Object> setString(Map<String, Object> props, String key, String value) {
    if(props == null)
      props = new HashMap<>();
    
    props.put(key, value);
    return props;
  }
}
