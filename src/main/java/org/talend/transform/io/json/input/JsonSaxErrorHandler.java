package org.talend.transform.io.json.input;

/**
 * The problems of {@link JsonErrorHandler}, with the avro location of the model and the place in
 * the input.
 */
public interface JsonSaxErrorHandler {

  /**
   * value is the JSON text of the offending value. line and column are where the reader stands
   * when the problem is reported. That is past the whole top-level value, not at the offending
   * value itself.
   */
  void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line, int column);

  void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line, int column);

  void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line, int column);

  void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId, int line,
                                       int column);
}
