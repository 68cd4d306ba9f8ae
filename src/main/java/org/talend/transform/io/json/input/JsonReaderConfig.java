/*
 * Holds reader settings as plain fields, each with a getter and a setter that returns this same
 * config so that calls can be chained. Nothing is checked or derived here: every flag starts false
 * and every reference null until it is set.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.json.model.JsonModel;

/**
 * The settings of a JSON reader and the model built from its schema.
 */
public class JsonReaderConfig implements RepConfiguration {

  private boolean _isMatching;
  private String _encoding;
  private boolean _trimInput;
  private JsonModel<?> _rootModel;
  private boolean _requiresLocationTracking;
  private boolean _useDSELForExpressions;

  /**
   * True when an alternative of a union must match the whole structure of a value, not only its
   * kind.
   */
  public boolean isMatching() {
    return _isMatching;
  }

  public JsonReaderConfig setIsMatching(boolean isMatching) {
    _isMatching = isMatching;
    return this;
  }

  public String getEncoding() {
    return _encoding;
  }

  public JsonReaderConfig setEncoding(String encoding) {
    _encoding = encoding;
    return this;
  }

  /**
   * Required by RepConfiguration, as is useDSELForExpressions below.
   */
  @Override
  public boolean isTrimInput() {
    return _trimInput;
  }

  public JsonReaderConfig setTrimInput(boolean trimInput) {
    _trimInput = trimInput;
    return this;
  }

  public JsonModel<?> getRootModel() {
    return _rootModel;
  }

  /**
   * Keeps the given model as is. Passing null leaves the config with no root model.
   */
  public JsonReaderConfig setRootModel(JsonModel<?> rootModel) {
    _rootModel = rootModel;
    return this;
  }

  public boolean isRequiresLocationTracking() {
    return _requiresLocationTracking;
  }

  public JsonReaderConfig setRequiresLocationTracking(boolean requiresLocationTracking) {
    _requiresLocationTracking = requiresLocationTracking;
    return this;
  }

  @Override
  public boolean useDSELForExpressions() {
    return _useDSELForExpressions;
  }

  public JsonReaderConfig setUseDSELForExpressions(boolean useDSELForExpressions) {
    _useDSELForExpressions = useDSELForExpressions;
    return this;
  }
}
