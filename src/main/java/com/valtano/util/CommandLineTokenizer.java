package com.valtano.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into its arguments.
 */
public class CommandLineTokenizer {

    /**
     * Only static methods; no instances.
     */
    private CommandLineTokenizer() {
    }

    /**
     * Arguments are separated by white space; text in double or single quotes is kept in one
     * argument, without the quotes. A blank line gives no argument.
     */
    public static String[] tokenize(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean inArg = false;
        // 0 means outside quotes; otherwise it holds the quote character that will close the
        // argument.
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, whitespace and the other quote character are literal and there is no
            // escape. For example, a"b c"d gives the single argument ab cd, and an unclosed quote
            // keeps the rest of the line.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    arg.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                // An opening quote starts an argument even if nothing follows, so "" gives one
                // empty argument.
                inArg = true;
            } else if (Character.isWhitespace(c)) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(arg.toString());
        }
        return args.toArray(new String[0]);
    }
}
