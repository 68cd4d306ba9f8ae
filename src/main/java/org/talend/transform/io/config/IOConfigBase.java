package org.talend.transform.io.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A configuration bean stored as a JSON object, as the config files (inprops.json, outprops.json,
 * ...) hold it. Getters read the live object and setters write into it. An absent key reads as null
 * for strings, not as the empty string org.json gives.
 */
public abstract class IOConfigBase {

  private final JSONObject _jo;

  public IOConfigBase() {
    this(newJSONObject());
  }

  public IOConfigBase(JSONObject jo) {
    // The object is kept as given, not copied. A plain JSONObject passed in does not track its key
    // order.
    _jo = jo;
  }

  /**
   * The live object: changes made through it are seen by this configuration.
   */
  public JSONObject getJSONObject() {
    return _jo;
  }

  /**
   * An empty object that keeps the order of its keys.
   */
  protected static JSONObject newJSONObject() {
    return new OrderedJSONObject();
  }

  /**
   * A null value removes the key.
   */
  protected void put(String key, Object value) {
    _jo.put(key, value);
  }

  protected String optString(String key) {
    return optString(key, null);
  }

  protected String optString(String key, String defaultValue) {
    Object value = _jo.opt(key);
    // A stored JSON null reads as the default. Any other value gives its text, so a stored number
    // 5 reads "5".
    return value == null || JSONObject.NULL.equals(value) ? defaultValue : value.toString();
  }

  protected boolean optBoolean(String key) {
    // An absent value reads false.
    return _jo.optBoolean(key);
  }

  protected boolean optBoolean(String key, boolean defaultValue) {
    return _jo.optBoolean(key, defaultValue);
  }

  protected int optInt(String key) {
    // An absent value reads 0.
    return _jo.optInt(key);
  }

  protected int optInt(String key, int defaultValue) {
    return _jo.optInt(key, defaultValue);
  }

  protected JSONObject optJSONObject(String key) {
    return _jo.optJSONObject(key);
  }

  /**
   * The constant name stored for an enum of the named class, or null when absent; the caller turns
   * it into the constant, so a name that is not one fails there.
   */
  protected String optEnum(String key, String enumClassName) {
    return optEnum(key, enumClassName, null);
  }

  protected String optEnum(String key, String enumClassName, String defaultValue) {
    return optString(key, defaultValue);
  }

  /**
   * Writes the configuration as indented UTF-8 JSON, replacing the file.
   */
  public void serialize(File file) throws IOException {
    try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
      // Indents nested levels by 2 spaces.
      _jo.write(writer, 2, 0);
    } catch (JSONException e) {
      // org.json wraps the IOException of its writer
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw e;
    }
  }

  /**
   * Reads one JSON object from UTF-8 text and closes the stream. Objects keep the order of their
   * keys in the text.
   */
  protected static JSONObject read(InputStream is) throws IOException {
    try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
      JSONTokener tokener = new OrderedJSONTokener(reader);
      Object value = tokener.nextValue();
      // A top-level array or simple value is rejected.
      if (!(value instanceof JSONObject)) {
        throw tokener.syntaxError("A JSONObject text must begin with '{'");
      }
      return (JSONObject) value;
    } catch (JSONException e) {
      // org.json wraps the IOException of its reader; a syntax error stays a JSONException
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw e;
    }
  }

  @Override
  public String toString() {
    return _jo.toString(2);
  }

  /**
   * org.json keeps members in a HashMap. Configurations keep the order of their text and of
   * insertion instead (the first element IO configuration opens a composite input), so their objects
   * record the key order and give it through keySet, keys and entrySet, which write and toString
   * use.
   */
  private static class OrderedJSONObject extends JSONObject {

    /**
     * Holds only the key order; the values stay in the parent's map. Putting an existing key again
     * keeps its first place.
     */
    private final Set<String> _keys = new LinkedHashSet<>();

    @Override
    public JSONObject put(String key, Object value) {
      super.put(key, value);
      // For a null value, super.put calls remove, which drops the key from _keys as well.
      if (value != null) {
        _keys.add(key);
      }
      return this;
    }

    @Override
    public Object remove(String key) {
      _keys.remove(key);
      return super.remove(key);
    }

    @Override
    public void clear() {
      _keys.clear();
      super.clear();
    }

    @Override
    public Set<String> keySet() {
      // A read-only view, so keys must be removed through remove.
      return Collections.unmodifiableSet(_keys);
    }

    @Override
    protected Set<Map.Entry<String, Object>> entrySet() {
      // Builds a snapshot, so setting an entry's value does not change the object.
      Map<String, Object> entries = new LinkedHashMap<>();
      for (String key : _keys) {
        entries.put(key, opt(key));
      }
      return entries.entrySet();
    }
  }

  /**
   * Parses objects into OrderedJSONObject; arrays and simple values are left to org.json, whose
   * arrays come back here for their items.
   */
  private static class OrderedJSONTokener extends JSONTokener {

    OrderedJSONTokener(Reader reader) {
      super(reader);
    }

    @Override
    public Object nextValue() {
      // nextClean skips whitespace, and back lets org.json re-read the character it took.
      if (nextClean() != '{') {
        back();
        return super.nextValue();
      }
      JSONObject jo = new OrderedJSONObject();
      if (nextClean() == '}') {
        return jo;
      }
      back();
      for (;;) {
        // Keys are read through nextValue, so an unquoted key is accepted and turned into text.
        Object key = nextValue();
        if (key instanceof JSONObject || key instanceof JSONArray) {
          throw syntaxError("A JSONObject key must be a string");
        }
        if (nextClean() != ':') {
          throw syntaxError("Expected a ':' after a key");
        }
        String name = key.toString();
        // Duplicate keys fail, as they do in org.json.
        if (jo.has(name)) {
          throw syntaxError("Duplicate key \"" + name + "\"");
        }
        jo.put(name, nextValue());
        switch (nextClean()) {
        case ',':
          // A trailing comma before the closing brace is accepted.
          if (nextClean() == '}') {
            return jo;
          }
          back();
          break;
        case '}':
          return jo;
        default:
          throw syntaxError("Expected a ',' or '}'");
        }
      }
    }
  }
}
