/*
 * Holds the settings for reading maps from delimited text: one delimiter character, the charset
 * name used to decode byte streams, and a flag for trimming input. Values come from the defaults
 * (comma, UTF-8, no trimming), from explicit arguments, or from a MapRepConfig whose delimiter
 * string is cut down to its first character.
 */
package org.talend.transform.io.hashmap;

import java.nio.charset.StandardCharsets;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.MapRepConfig;

/**
 * Define the configuration used to read and write Hash Maps object
 */
public class HashMapRepConfiguration implements RepConfiguration {

	public static final String DEFAULT_STRINGINPUT_DELIMITER = ",";
    public static final String DEFAULT_CHARSET_NAME = StandardCharsets.UTF_8.name();

	private char stringInputDelimiter;

	private String charsetName;

	private boolean trimInput;

	public HashMapRepConfiguration() {
		this(asChar(DEFAULT_STRINGINPUT_DELIMITER), DEFAULT_CHARSET_NAME, false);
	}

	public HashMapRepConfiguration(char stringInputDelimiter, String charsetName, boolean trimInput) {
	    this.stringInputDelimiter = stringInputDelimiter;
	    this.charsetName = charsetName;
	    this.trimInput = trimInput;
	}

	public HashMapRepConfiguration(MapRepConfig hashMapRepConfig) {
	    this(asChar(hashMapRepConfig.getStringInputDelimiter()), hashMapRepConfig.getEncoding(), hashMapRepConfig.isTrimInput());
    }

	public char getStringInputDelimiter() {
		return stringInputDelimiter;
	}

	public void setStringInputDelimiter(char stringInputDelimiter) {
		this.stringInputDelimiter = stringInputDelimiter;
	}

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * Keeps only the first character, so ";|" yields ';'. A null or empty string falls back to the
     * comma default rather than failing on charAt(0).
     */
    private static char asChar(String value) {
        if (value == null || value.isEmpty())
            return DEFAULT_STRINGINPUT_DELIMITER.charAt(0);
        return value.charAt(0);
	}

    @Override
    public boolean isTrimInput() {
        return trimInput;
    }

    /**
     * Unlike the other setters, it returns this so calls can be chained.
     */
    public HashMapRepConfiguration setTrimInput(boolean trimInput) {
        this.trimInput = trimInput;
        return this;
    }
}
