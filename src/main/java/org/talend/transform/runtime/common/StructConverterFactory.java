/*
 * Supplies one lazily created factory for StructConverter executors, built over a shared
 * synchronized list of registered converters. The static get methods pick between the Eclipse and
 * the standard executor through that single instance, and get() with no argument always asks for
 * the standard one. register and unRegister change the list the factory was built with, so a
 * converter added later is seen by that same instance.
 */
package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructConverterFactory extends CommonExecutorFactory<StructConverter>{
  /**
   * Created on the first call to getStructExecutorFactory and never reset; the class-level lock on
   * the static methods keeps the check and the creation together.
   */
  private static StructConverterFactory _service;

  /**
   * Synchronized, so register and unRegister can run without the class lock.
   */
  private final static List<StructConverter> _osgiRegistered = Collections.synchronizedList(new ArrayList<>());

  private StructConverterFactory() {
    super(StructConverter.class, _osgiRegistered);
  }

  public static synchronized StructConverterFactory getStructExecutorFactory() {
    if (_service == null) {
      _service = new StructConverterFactory();
    }
    return _service;
  }

  public static synchronized StructConverter forEclipse() {
    return getStructExecutorFactory().getEclipseExecutor();
  }

  public static synchronized StructConverter forStandard() {
    return getStructExecutorFactory().getStandardExecutor();
  }

  public static void register(StructConverter executor) {
    _osgiRegistered.add(executor);
  }

  public static void unRegister(StructConverter executor) {
    _osgiRegistered.remove(executor);
  }

  public static synchronized StructConverter get(boolean requiresEclipseRuntime) {
    return requiresEclipseRuntime ? forEclipse() : forStandard();
  }

  public static synchronized StructConverter get() {
    return get(false);
  }

}
