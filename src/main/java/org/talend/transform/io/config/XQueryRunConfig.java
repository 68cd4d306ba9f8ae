package org.talend.transform.io.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run settings of an XQuery map (xqueryrunconfig.json): the value sets, lists of strings the map
 * looks up by index.
 */
public class XQueryRunConfig extends IOConfigBase {

  private static final String VALUE_SETS = "valueSets";

  private final List<List<String>> _valueSets;

  public XQueryRunConfig(JSONObject jo) {
    super(jo);
    // optJSONArray yields null when the key is absent or is not an array, which leaves the value
    // sets null.
    _valueSets = toValueSets(jo.optJSONArray(VALUE_SETS));
  }

  public static XQueryRunConfig deserialize(InputStream is) throws IOException {
    return new XQueryRunConfig(read(is));
  }

  /**
   * Null when the file has no value sets.
   */
  public List<List<String>> getValueSets() {
    return _valueSets;
  }

  private static List<List<String>> toValueSets(JSONArray sets) {
    if (sets == null) {
      return null;
    }
    List<List<String>> valueSets = new ArrayList<>(sets.length());
    for (int i = 0; i < sets.length(); i++) {
      // getJSONArray throws when an element is not itself an array.
      JSONArray set = sets.getJSONArray(i);
      List<String> values = new ArrayList<>(set.length());
      for (int j = 0; j < set.length(); j++) {
        // A JSON null stays null rather than becoming the text "null", and other values become
        // their string form, so 3 becomes "3".
        values.add(set.isNull(j) ? null : set.get(j).toString());
      }
      valueSets.add(values);
    }
    return valueSets;
  }
}
