/*
 * Maps the two numeric model type codes to enum constants and to their labels from Messages;
 * toModelType does the reverse lookup from a stored number.
 */
package org.talend.transform.runtime.common;

public enum ModelType {
  MAP(190),
  MAP_ELEMENT(200);

  private final int _value;

  private ModelType(int value) {
    _value = value;
  }

  public int getNumValue() {
    return _value;
  }

  public String getLabel() {
    switch(this) {
      case MAP:
        return Messages.ModelType_MAP;
      case MAP_ELEMENT:
        return Messages.ModelType_MAP_ELEMENT;

      default:
        return null;
    }
  }

  /**
   * Scans every constant in a linear pass: 200 gives MAP_ELEMENT, 190 gives MAP, and any other
   * number throws instead of returning null.
   */
  public static ModelType toModelType(int oldModelType) {
    for (ModelType modelType : values()) {
      if (modelType.getNumValue() == oldModelType) {
        return modelType;
      }
    }
    throw new IllegalArgumentException("Unknown model type " + oldModelType);
  }
}
