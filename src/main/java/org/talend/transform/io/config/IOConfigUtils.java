/*
 * Turns IOConfig and ElementIOConfig settings into the JAXP Source and Result objects an IO
 * operation uses. It also picks the single element config, reads path and record-name settings,
 * and loads reader, writer and representation factories by class name. Config URLs have execution
 * properties substituted into them and are resolved to files; an element that has no URL, or whose
 * URL gives no file, gets a dummy source, a default result or a parent's result. Input and output
 * element paths may carry the in$ or out$ root prefix, and the lookups here match keys with or
 * without it.
 */
package org.talend.transform.io.config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.RepConfigurationFactory;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.utils.ContextUtils;
import org.talend.transform.io.utils.NullOutputStream;
import org.talend.transform.io.utils.SourceUtils;
import org.talend.transform.io.utils.URIUtils;

public class IOConfigUtils {

  public static final String PATH_SEPARATOR = "/";

  public static final String INPUT_PATH_ROOT = "in$";

  public static final String OUTPUT_PATH_ROOT = "out$";

  /**
   * Builds one source per element config in config order: a file stream when a URL is set,
   * otherwise the dummy source.
   */
  public static Map<String, Source> getSources(IOConfig ioProps, Map<String, Object> executionProperties) {
    Map<String, Source> sources = new LinkedHashMap<>();

    for (Entry<String, ElementIOConfig> entry : ioProps.getElementIOConfigs().entrySet()) {
      ElementIOConfig elemProps = entry.getValue();
      if (elemProps.getUrl() == null) {
        sources.put(entry.getKey(), SourceUtils.getDummySource());
      } else {
        sources.put(entry.getKey(), createSource(elemProps, executionProperties));
      }
    }
    return sources;
  }

  /**
   * Sources supplied by the caller take precedence; a missing one is then looked up without the
   * in$ prefix, for example "in$orders" falls back to "orders", and only then created from the
   * config's URL.
   */
  public static Map<String, Source> getSourcesForConfig(IOConfig ioProps, Map<String, Source> sources, Map<String, Object> executionProperties) {
    Map<String, Source> finalSources = new LinkedHashMap<>();

    for (Entry<String, ElementIOConfig> entry : ioProps.getElementIOConfigs().entrySet()) {
      String elementIoKey = entry.getKey();
      Source source = sources.get(elementIoKey);
      if (source == null && elementIoKey.startsWith(INPUT_PATH_ROOT)){
        source = sources.get(elementIoKey.substring(INPUT_PATH_ROOT.length()));
      }
      if (source == null) {
        source = createSource(entry.getValue(), executionProperties);
        finalSources.put(entry.getKey(), source != null ? source : SourceUtils.getDummySource());
      } else {
        finalSources.put(entry.getKey(), source);
      }
    }
    return finalSources;
  }

  /**
   * The caller's root source goes to the top element, or to the map-input element when the top
   * config names one, in which case the top element gets the dummy source. Every other element
   * gets a file source from its URL or the dummy source.
   */
  public static Map<String, Source> getSourcesForConfig(IOConfig ioProps, Source rootSource, Map<String, Object> executionProperties) {
    Map<String, Source> finalSources = new LinkedHashMap<>();
    Map.Entry<String, ElementIOConfig> topElementIOConfig = ioProps.getTopElementIOConfig();

    Map.Entry<String, ElementIOConfig> mapInputIOConfig = getMapInputElementIOConfig(topElementIOConfig.getValue());
    if (mapInputIOConfig ==null) {
      finalSources.put(topElementIOConfig.getKey(), rootSource);
    }else{
      finalSources.put(topElementIOConfig.getKey(), SourceUtils.getDummySource());
      finalSources.put(mapInputIOConfig.getKey(), rootSource);
    }
    for (Entry<String, ElementIOConfig> entry : ioProps.getElementIOConfigs().entrySet()) {
      String elementPath = entry.getKey();
      if (!topElementIOConfig.getKey().equals(elementPath)) {
        Source source = createSource(entry.getValue(), executionProperties);
        finalSources.put(elementPath, source != null ? source : SourceUtils.getDummySource());
      }
    }
    return finalSources;
  }

  public static Source getSource(IOConfig ioConfig, Map<String, Object> executionProperties) {
    ElementIOConfig elemProps = getElemIOConfig(ioConfig);
    return createSource(elemProps, executionProperties);
  }

  /**
   * Returns null when there is no config, no URL, or the interpolated URL yields no file; callers
   * replace null with the dummy source.
   */
  private static Source createSource(ElementIOConfig elemProps, Map<String, Object> executionProperties) {
    if (elemProps == null) {
      return null;
    }
    String actualValue = elemProps.getUrl() == null ? null
        : ContextUtils.interpolate(elemProps.getUrl(), executionProperties);
    File file = actualValue == null ? null : toFile(actualValue);
    if (file == null) {
      return null;
    }
    return new StreamSource(file);

  }

  /**
   * The default result is a StreamResult over a NullOutputStream, used for every element without a
   * URL.
   */
  public static Map<String, Result> getResults(IOConfig ioConfig, Map<String, Object> executionProperties) {
    return getResults(ioConfig, new StreamResult(new NullOutputStream()), executionProperties);
  }

  public static Map<String, Result> getResults(IOConfig ioConfig, Result defaultResult, Map<String, Object> executionProperties) {
    Map<String, Result> results = new LinkedHashMap<>();
    for (Entry<String, ElementIOConfig> entry : ioConfig.getElementIOConfigs().entrySet()) {
      ElementIOConfig elemProps = entry.getValue();
      if (elemProps.getUrl() == null) {
        results.put(entry.getKey(), defaultResult);
      } else {
        results.put(entry.getKey(), getWriteURLResult(elemProps, executionProperties));
      }
    }
    return results;
  }

  /**
   * For each element, lookup follows this order: the caller's result under the out$-prefixed key,
   * then under the bare key, then the nearest parent's result when the element has no URL, and
   * otherwise a new file result. For example, "a/b" is tried as "out$a/b" and then "a/b". Keys in
   * the returned map are always prefixed. An element with no URL and no parent result is left out.
   */
  public static Map<String, Result> getResults(IOConfig ioConfig, Map<String, Result> providedResults, Map<String, Object> executionProperties) {
    Map<String, Result> results = new LinkedHashMap<>();
    for (Entry<String, ElementIOConfig> entry : ioConfig.getElementIOConfigs().entrySet()) {
      ElementIOConfig elemProps = entry.getValue();
      String prefixedPath = prefixedPath(entry.getKey());
      String unprefixedPath = unprefixedPath(prefixedPath);
      if (providedResults.containsKey(prefixedPath)) {
        results.put(prefixedPath, providedResults.get(prefixedPath));
      } else if (providedResults.containsKey(unprefixedPath)) {
        results.put(prefixedPath, providedResults.get(unprefixedPath));
      } else if (elemProps.getUrl() == null) {
        Result parentResult = getParentResult(unprefixedPath, providedResults);
        if (parentResult != null) {
          results.put(prefixedPath, parentResult);
        }
      } else {
        results.put(prefixedPath, getWriteURLResult(elemProps, executionProperties));
      }
    }
    return results;
  }

  /**
   * Drops one trailing segment at a time and tries both the bare and the prefixed form, so "a/b/c"
   * checks "a/b", "out$a/b", "a" and "out$a". A path with no separator returns null straight away.
   */
  private static Result getParentResult(String unprefixedPath, Map<String, Result> providedResults) {
    String path = unprefixedPath;
    int i;
    while ((i = path.lastIndexOf(PATH_SEPARATOR)) != -1) {
      path = path.substring(0, i);
      if (providedResults.containsKey(path)) {
        return providedResults.get(path);
      } else if (providedResults.containsKey(prefixedPath(path))) {
        return providedResults.get(prefixedPath(path));
      }
    }
    return null;
  }

  private static String prefixedPath(String path) {
    return path.startsWith(OUTPUT_PATH_ROOT) ? path : OUTPUT_PATH_ROOT + path;
  }

  private static String unprefixedPath(String path) {
    return path.startsWith(OUTPUT_PATH_ROOT) ? path.substring(OUTPUT_PATH_ROOT.length()) : path;
  }

  /**
   * Creates missing parent directories and the file before opening it, then appends or truncates
   * according to getAppendToFile. The returned buffered stream belongs to the caller, who must
   * flush and close it. IO failures are rethrown as IOConfigException.
   */
  public static StreamResult getWriteURLResult(ElementIOConfig elemProps, Map<String, Object> executionProperties) {
    if (elemProps == null) {
      return null;
    }
    String actualValue = elemProps.getUrl() == null ? null
        : ContextUtils.interpolate(elemProps.getUrl(), executionProperties);
    File file = actualValue == null ? null : toFile(actualValue);
    if (file == null) {
      return null;
    }
    try {
      if (!file.getParentFile().exists()) {
        file.getParentFile().mkdirs();
      }
      if (!file.exists()) {
        file.createNewFile();
      }
    } catch (IOException e) {
      throw new IOConfigException(e);
    }
    try {
      return new StreamResult(
          new BufferedOutputStream(new FileOutputStream(file, elemProps.getAppendToFile())));
    } catch (FileNotFoundException e) {
      throw new IOConfigException(e);
    }
  }

  /**
   * Wraps the checked IOException from URIUtils so that callers only deal with IOConfigException.
   */
  private static File toFile(String url) {
    try {
      return URIUtils.toFile(url);
    } catch (IOException e) {
      throw new IOConfigException(e);
    }
  }

  public static ElementIOConfig getElemIOConfig(IOConfig ioConfig) {
    return getElemIOConfigEntry(ioConfig).getValue();
  }

  public static String getElemPath(IOConfig ioConfig) {
    return getElemIOConfigEntry(ioConfig).getKey();
  }

  /**
   * With one or two configs this returns the first entry in the config's map order; zero or more
   * than two configs raise IOConfigException.
   */
  public static Map.Entry<String, ElementIOConfig> getElemIOConfigEntry(IOConfig ioConfig) {
    if (ioConfig.getElementIOConfigs().size() == 0) {
      throw new IOConfigException("There is no element IO configuration");
    } else if (ioConfig.getElementIOConfigs().size() == 1) {
      return ioConfig.getElementIOConfigs().entrySet().iterator().next();
    } else if (ioConfig.getElementIOConfigs().size() == 2) {

      // with two element configs the first one is used

      ioConfig.getElementIOConfigs().entrySet().iterator().next();
      return ioConfig.getElementIOConfigs().entrySet().iterator().next();
    } else {
      throw new IOConfigException("This is not a single element IO configuration");
    }
  }

  /**
   * True for two configs as well, even though getElemIOConfigEntry still treats two configs as a
   * single operation.
   */
  public static boolean isMulti(IOConfig ioConfig) {
    if (ioConfig.getElementIOConfigs().size() > 1) {
      return true;
    }
    return false;
  }

  public static boolean isInput(IOConfig ioConfig) {
    if (ioConfig.getDirection() == Direction.INPUT) {
      return true;
    }
    return false;
  }

  public static boolean isOutput(IOConfig ioConfig) {
    if (ioConfig.getDirection() == Direction.OUTPUT) {
      return true;
    }
    return false;
  }

  /**
   * Streaming applies only to a single input element whose stream element path is set and
   * non-empty; multi-element configs and output configs never stream.
   */
  public static boolean isStreaming(IOConfig ioConfig) {
    if (isMulti(ioConfig) || isOutput(ioConfig)) {
      return false;
    }
    ElementIOConfig elemIOConfig = getElemIOConfig(ioConfig);
    String streamElemPath = elemIOConfig.getStreamElementPath();
    if (streamElemPath != null && !streamElemPath.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

  public static String getStreamElemPath(IOConfig ioConfig) {
    if (isMulti(ioConfig)) {
      return getFirstElemIOConfig(ioConfig).getStreamElementPath();
    }

    return getElemIOConfig(ioConfig).getStreamElementPath();
  }

  /**
   * Iterates without checking size, so an empty config throws NoSuchElementException.
   */
  public static ElementIOConfig getFirstElemIOConfig(IOConfig ioConfig) {
    return ioConfig.getElementIOConfigs().entrySet().iterator().next()
        .getValue();
  }

  public static SaxReaderFactory getReaderFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
    return (SaxReaderFactory) getFactory(elemIOConfig.getFactoryClass(), cl);
  }

  public static RepConfigurationFactory getRepConfigurationFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
    return (RepConfigurationFactory) getFactory(elemIOConfig.getFactoryClass(), cl);
  }

  public static SaxWriterFactory getWriterFactory(ElementIOConfig elemIOConfig, ClassLoader cl) {
    return (SaxWriterFactory) getFactory(elemIOConfig.getFactoryClass(), cl);
  }

  /**
   * Returns every segment of the record path except the last, so "root/items/item" gives [root,
   * items], and a path with no slash gives an empty list.
   */
  public static List<String> getParentElementNames(ElementIOConfig elemIOConfig) {
    String path = elemIOConfig.getRecordElementPath();
    List<String> res = new ArrayList<>();
    if (path == null || path.length() == 0) {
      return res;
    }
    String[] items = path.split("/");
    for (int i = 0; i < items.length - 1; i++) {
      res.add(items[i]);
    }
    return res;
  }

  /**
   * Returns the last segment of the record path, for example "item" for "root/items/item", or null
   * when no record path is set.
   */
  public static String getRecordElementName(ElementIOConfig elemIOConfig) {
    String path = elemIOConfig.getRecordElementPath();
    if (path == null || path.length() == 0) {
      return null;
    }
    if (path.indexOf("/") == -1) {
      return path;
    } else {
      return path.substring(path.lastIndexOf("/") + 1);
    }
  }

  /**
   * Loads and initialises the class through the given class loader and calls its public
   * no-argument constructor. Reflection failures become IOConfigException, while a class of the
   * wrong type fails later with ClassCastException at the caller's cast.
   */
  private static Object getFactory(String factoryClass, ClassLoader cl) {
    if (factoryClass == null) {
      throw new IOConfigException("The element IO configuration names no factory class");
    }
    try {
      Class<?> clazz = Class.forName(factoryClass, true, cl);
      return clazz.getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException
        | InstantiationException
        | IllegalAccessException
        | IllegalArgumentException
        | InvocationTargetException
        | NoSuchMethodException
        | SecurityException e) {
      throw new IOConfigException(e);
    }
  }

  /**
   * A null direction throws NullPointerException in the switch, and any direction other than INPUT
   * or OUTPUT returns null.
   */
  public static String getPrefixedPath(String path, Direction direction) {
    switch (direction) {
    case INPUT:
      return INPUT_PATH_ROOT + path;
    case OUTPUT:
      return OUTPUT_PATH_ROOT + path;
    }
    return null;
  }

  /**
   * URL and append flag are stored only when url is non-null; otherwise both keys stay unset and
   * later lookups fall back to dummy sources or default results.
   */
  public static ElementIOConfig buildElementIOConfig(String schemaAsString, RepConfigBase<?> repConfig, String factoryClassName, String url,
      boolean appendToOutputFile, String recordPath, String streamElementPath) {

    ElementIOConfig builder = ElementIOConfig.newBuilder().setSchemaAsString(schemaAsString)
        .setRepConfig(repConfig).setFactoryClass(factoryClassName)
        .setRecordElementPath(recordPath).setStreamElementPath(streamElementPath);

    if (url != null) {
      builder = builder.setUrl(url).setAppendToFile(appendToOutputFile);
    }

    return builder.build();
  }

  /**
   * The map-input config of the top element matches before the regular element configs, so its key
   * is found even though it is not among getElementIOConfigs.
   */
  public static ElementIOConfig getElementIOConfig(IOConfig config, String elementPath) {
    Map.Entry<String, ElementIOConfig> topElementIOConfig = config.getTopElementIOConfig();
    Map.Entry<String, ElementIOConfig> mapInputIOConfig = getMapInputElementIOConfig(topElementIOConfig.getValue());
    if (mapInputIOConfig != null && mapInputIOConfig.getKey().equals(elementPath)) {
        return mapInputIOConfig.getValue();
    }
    return config.getElementIOConfigs().get(elementPath);
  }

  /**
   * Returns the first map-input entry in stored order, or null when the top config has none.
   */
  public static Map.Entry<String, ElementIOConfig> getMapInputElementIOConfig(ElementIOConfig elementIOConfig) {
    return Optional.ofNullable(elementIOConfig.getMapInputElementIOConfig()).map(mapInputElementIOConfig ->
      mapInputElementIOConfig.entrySet().stream().findFirst().orElse(null)
    ).orElse(null);
  }

  public static boolean hasMapInputElementIOConfig(IOConfig ioConfig) {
    if (getMapInputElementIOConfig(ioConfig.getTopElementIOConfig().getValue()) != null) {
      return true;
    }
    return false;
  }
}
