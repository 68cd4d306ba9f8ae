/*
 * Contract for converting date and time text, strictly or leniently. Each conversion returns a
 * length, and the converted chars are then read from getOutputBuffer.
 */
package org.talend.transform.runtime.common;

/**
 * Provides a way to convert Date,Time Strings
 */
public interface DateConverter {

  public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize, int dataType, int dataFormat,
        String elemName, String encoding) throws ConversionException;
  
  public int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize, int dataType, int dataFormat,
          String elemName, String encoding) throws ConversionException;

  public char[] getOutputBuffer();

}
