/*
 * Converts date, dateTime and time text between a pattern picked by data format and a default
 * form, in either direction, and puts the result in a char buffer that callers read through
 * getOutputBuffer. convert and convertLenient follow the same steps: reset the buffer, decode the
 * chars, treat blank text as no value, choose a pattern with checkAndGetDateFormat, then parse
 * (input direction) or format (output direction), and copy the string into the buffer with
 * setResultToOutputBuffer. The lenient path uses LenientDateTimeFormats for date and dateTime
 * instead of DateTimeFormats. The buffer is instance state replaced on every call, so it must be
 * read before the next conversion on the same object.
 */
package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.temporal.Temporal;

import org.talend.transform.common.datetime.DateTimeFormats;
import org.talend.transform.common.datetime.LenientDateTimeFormats;

public class DataFormatConverterDate implements DateConverter {

  /**
   * Replaced on every convert call. setResultToOutputBuffer either writes bytes into the 4096
   * array or swaps in an array exactly as long as the result, so the array length can exceed the
   * returned length.
   */
  protected char[] _outputBuffer = new char[4096];

  /**
   * Value of the input argument that selects the parse direction; false selects format.
   */
  public static final boolean INPUT = true;

  @Override
  public char[] getOutputBuffer() {
    return _outputBuffer;
  }

  @Override
  public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
          int dataType, int dataFormat, String elemName, String encoding)
          throws ConversionException {

    // A new array each call, so the byte-copy path never writes into an array a caller still holds
    // from an earlier call.
    initializeOutputBuffer();

    // In the input direction each char is taken as one raw byte and decoded with the encoding; in
    // the output direction the chars are used as they are.
    String inputString = input ? encode(ch, start, len, encoding) : new String(ch, start, len);
    inputString = inputString.trim();

    if (inputString.length() <= 0) {
      return -1; // null string
    }

    // Called outside the try, so its ConversionException (duration type or unknown format) reaches
    // the caller unwrapped.
    String formatStr = checkAndGetDateFormat(inputString, dataType, dataFormat, elemName);

    try {
      // parse reads text in the chosen pattern and writes the default form; format reads the
      // default form and writes the pattern.
      String outputString =
              input ? parse(inputString, dataType, formatStr) : format(inputString, dataType, formatStr);

      // !input: only the output direction is re-encoded to bytes.
      return setResultToOutputBuffer(outputString, !input, encoding, minSize, maxSize, dataType,
              dataFormat);
    } catch (Exception e) {
      // Any exception from parsing, formatting or output encoding is wrapped with code 1, and the
      // trimmed input is appended to the message.
      throw new ConversionException(elemName, dataType, dataFormat, inputString,
              1, Messages.getMessage(
              "DataFormatConverterDate_DateTimeValueIncorrect") + inputString, e);
    }
  }

  private void initializeOutputBuffer() {
    _outputBuffer = new char[4096];
  }

  /**
   * Narrows each char to its low 8 bits and decodes those bytes, e.g. chars 0xC3, 0xA9 with UTF-8
   * give é; a null encoding keeps the chars unchanged. An unknown encoding name becomes
   * IllegalArgumentException, which convert does not wrap because this runs before its try.
   */
  private static String encode(char[] ch, int start, int len, String encoding) {
    if (encoding != null) {
      int localStart = start;
      byte[] bytes = new byte[len];
      for (int i = 0; i < len; i++) {
        bytes[i] = (byte) ch[localStart++];
      }
      try {
        return new String(bytes, 0, len, encoding);
      } catch (UnsupportedEncodingException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return new String(ch, start, len);
  }

  /**
   * For the three types handled by parse (31 date, 30 dateTime, 32 time), formats 0, 308 and 309
   * give a null pattern, so the library default is used. Every other type and format pair needs an
   * entry in DF_TO_AVRO_SCHEMA or fails with code 339.
   */
  private static String checkAndGetDateFormat(final String input, int dataType, int dataFormat,
          final String elemName) throws ConversionException {
    // duration data type is not supported
    if (23 == dataType) {
      throw new ConversionException(elemName, dataType, dataFormat, input,
              19,
              Messages.getMessage("DataFormatConverterDate_Duration"));
    }

    // date/dateTime/time datatypes are supported, although with exceptions - see below

    String formatStr = null;

    switch (dataType) {
      case 30:
      case 31:
      case 32: {
        // These formats need no pattern: the default one is used
        switch (dataFormat) {
          case 0:
          case 308:
          case 309:
            formatStr = null;
            break;
          default:
            formatStr = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(dataFormat);
            if (formatStr == null) {
              throw new ConversionException(elemName, dataType, dataFormat, input,
                      339);
            }
        }
        break;
      }
      default: {
        formatStr = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(dataFormat);
        if (formatStr == null) {
          throw new ConversionException(elemName, dataType, dataFormat, input,
                  339);
        }
      }
    }

    return formatStr;
  }

  /**
   * Date comes back as LocalDate.toString, the ISO yyyy-MM-dd form; dateTime and time go through
   * the DateTimeFormats default formatters. Any other type returns null, which
   * setResultToOutputBuffer turns into -1.
   */
  private static String parse(String inputString, int dataType, String formatStr) {
    switch (dataType) {
      case 31: {
        LocalDate localDate = DateTimeFormats.parseDate(formatStr, inputString);
        return localDate.toString();
      }
      case 30: {
        Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(formatStr, inputString);
        return DateTimeFormats.formatDateTime(dateTimeTemporal);
      }
      case 32: {
        Temporal timeTemporal = DateTimeFormats.parseTime(formatStr, inputString);
        return DateTimeFormats.formatTime(timeTemporal);
      }
    }
    return null;
  }

  /**
   * Only the date branch checks for a null pattern and falls back to the default formatter; the
   * other branches pass formatStr as given.
   */
  private static String format(String inputString, int dataType, String formatStr) {
    switch (dataType) {
      case 31: {
        Temporal date = DateTimeFormats.parseDate(inputString);
        return formatStr == null ? DateTimeFormats.formatDate(date) : DateTimeFormats.formatDate(formatStr, date);
      }
      case 30: {
        Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(inputString);
        return DateTimeFormats.formatDateTime(formatStr, dateTimeTemporal);
      }
      case 32: {
        Temporal timeTemporal = DateTimeFormats.parseTime(inputString.trim());
        return (DateTimeFormats.formatTime(formatStr, timeTemporal));
      }
    }
    return null;
  }

  /**
   * Returns the count written. It cuts to maxSize only for type 32 with format 402, and only when
   * maxSize is positive and smaller, e.g. a 12-char result with maxSize 8 returns 8; minSize is
   * never used to pad.
   */
  private int setResultToOutputBuffer(String outputString, boolean isOutput, String encoding,
          int minSize, int maxSize, int dataType, int dataFormat) {
    if (outputString == null) {
      return -1;
    }

    final boolean truncate = 
    		(32 == dataType && 402 == dataFormat);

    int outputLength = outputString.length();

    // Encoded output is stored one byte per char in the 4096 array, so the caller gets encoded
    // bytes rather than chars, e.g. "é" in UTF-8 fills two slots.
    if (outputLength > 0 && isOutput && encoding != null) {
      byte[] bytes = null;
      try {
        bytes = outputString.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
        throw new IllegalArgumentException(e);

      }
      outputLength = (truncate ? (maxSize > 0 && maxSize < bytes.length ? maxSize : bytes.length)
              : bytes.length);


      for (int i = 0; i < outputLength; i++) {
        _outputBuffer[i] = (char) bytes[i];
      }
      return outputLength;
    }

    outputLength =
            (truncate ? (maxSize > 0 && maxSize < outputLength ? maxSize : outputLength)
                    : outputLength);

    // Otherwise the buffer becomes an array of just the result, possibly cut.
    _outputBuffer = outputString.substring(0, outputLength).toCharArray();

    return outputLength;
  }

  @Override
  public int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
          int dataType, int dataFormat, String elemName, String encoding)
          throws ConversionException {

    initializeOutputBuffer();

    String inputString = input ? encode(ch, start, len, encoding) : new String(ch, start, len);

    // Unlike convert, the text is only tested for blankness, not trimmed, so the lenient date and
    // dateTime parsers see surrounding whitespace; the time branches trim it themselves.
    if (inputString.trim().length() == 0) {
      return -1; // null string
    }

    String formatStr = checkAndGetDateFormat(inputString, dataType, dataFormat, elemName);

    try {
      String outputString =
              input ? parseLenient(inputString, dataType, formatStr)
                      : formatLenient(inputString, dataType, formatStr);
      return setResultToOutputBuffer(outputString, !input, encoding, minSize, maxSize, dataType,
              dataFormat);
    } catch (Exception e) {
      throw new ConversionException(elemName, dataType, dataFormat, inputString,
              1, Messages.getMessage(
              "DataFormatConverterDate_DateTimeValueIncorrect") + inputString, e);
    }
  }

  /**
   * Public. The lenient library calls for dateTime and date return the converted string directly;
   * time is trimmed and handled by the strict parse.
   */
  public static String parseLenient(String inputString, int dataType, String dataFormat) {
    switch (dataType) {
      case 30: {
        String convertedDate =
                LenientDateTimeFormats.parseDateTimeLenient(dataFormat, inputString);
        return convertedDate;
      }
      case 31: {
        String convertedDate = LenientDateTimeFormats.parseDateLenient(dataFormat, inputString);
        return convertedDate;
      }
      case 32: {
        return parse(inputString.trim(), dataType, dataFormat);
      }
    }
    return null;
  }

  private static String formatLenient(String inputString, int dataType, String formatStr) {
    switch (dataType) {
      case 30: {
        return LenientDateTimeFormats.formatLenientDateTime(formatStr, inputString);
      }
      case 31: {
        return LenientDateTimeFormats.formatLenientDate(formatStr, inputString);
      }
      case 32: {
        // Same as the time branch of format.
        Temporal timeTemporal = DateTimeFormats.parseTime(inputString.trim());
        return (DateTimeFormats.formatTime(formatStr, timeTemporal));
      }
    }
    return null;
  }
}
