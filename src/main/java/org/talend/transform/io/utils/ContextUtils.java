package org.talend.transform.io.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextUtils {

    /**
     * Names cannot contain braces, so in "{{a}}" only the inner "{a}" matches.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

    /**
     * Replaces each {name} by the value of the execution property name. A name that is not a
     * property is left as it is, braces included.
     */
    public static String interpolate(String value, Map<String, Object> executionProperties) {
        if (value == null || executionProperties == null || executionProperties.isEmpty()) {
            return value;
        }
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            Object propValue = executionProperties.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values literal; an unknown name writes its own
            // match back.
            matcher.appendReplacement(sb,
                    Matcher.quoteReplacement(propValue == null ? matcher.group() : propValue.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
