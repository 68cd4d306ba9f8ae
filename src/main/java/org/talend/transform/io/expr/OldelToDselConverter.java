/*
 * Rewrites old-syntax expression text into DSEL in four textual passes whose order matters:
 * operators, then slash paths into dotted paths, then if/then/end into DSEL if, then quoting the
 * first getElemProp argument. Paths are dotted before quoting, so a quoted getElemProp argument is
 * already in path form. All passes work on raw text without parsing, so matching text inside
 * string literals is rewritten too.
 */
package org.talend.transform.io.expr;

public class OldelToDselConverter {

    public static String toDsel(String s) {
        s = fixOperators(s);
        s = avrolocToHpath(s);
        s = elIfThenElseToDsel(s);
        s = getElemPropToDsel(s);
        return s;
    }

    private static String fixOperators(String s) {
        // Operators match only with surrounding spaces, so "a=b" stays as is; " = " must be
        // replaced before " := ", otherwise the new " = " would become " == ".
        return s.replace(" = ", " == ")
                .replace(" := ", " = ")
                .replace(" <> ", " != ");
    }

    /**
     * A "/" followed by a non-space character opens a path: the leading slash is dropped, later
     * slashes become dots, and a space or ")" closes the path and is kept. "(/root/a/b)" becomes
     * "(root.a.b)", while "a / b" is unchanged.
     */
    public static String avrolocToHpath(String s) {
        StringBuilder sb = new StringBuilder();
        boolean xpathStarted = false;
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (xpathStarted) {
                if (c == ' ' || c==')') {
                    sb.append(c);
                    xpathStarted = false;
                }
                else if (c=='/') {
                    sb.append('.');
                }
                else {
                    sb.append(c);
                }
            }
            else {
                if (c == '/') {
                    // A slash that is the last character, or that is followed by a space, is
                    // copied as a division or literal slash.
                    if ((i<s.length()-1) && (s.charAt(i+1) != ' ')) {
                        xpathStarted = true;
                    }
                    else {
                        sb.append(c);
                    }
                }
                else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Turns the first "if C then X end" into "if (C)  X" and recurses only on the text after "
     * end". "if a == 1 then 'x' else 'y' end" becomes "if (a == 1)  'x' else 'y'", with two spaces
     * because the copied part starts at the space after "then". If there is no then or end, the
     * whole input is returned unchanged.
     */
    private static String elIfThenElseToDsel(String s) {
        int ifPos = s.indexOf("if ");
        if (ifPos > -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(s.subSequence(0, ifPos));
            int thenPos = s.indexOf( " then ", ifPos);
            // Requires at least one character between "if " and " then".
            if (thenPos > ifPos + 3) {
                String cond = s.substring(ifPos+3, thenPos).trim();
                if (condNeedsEnclosingParenthesis(cond)) {
                    sb.append("if (");
                    sb.append(cond);
                    sb.append(")");
                }
                else {
                    sb.append("if ");
                    sb.append(cond);
                }
                // The first " end" after then is taken, so with nested if blocks the outer end is
                // not matched.
                int endPos = s.indexOf(" end", thenPos);
                if (endPos > thenPos+5) {
                    sb.append(" ");
                    sb.append(s.substring(thenPos+5, endPos));
                    if (s.length() > endPos + 4) {
                        sb.append(elIfThenElseToDsel(s.substring(endPos + 4)));
                    }
                    return sb.toString();
                }
            }
        }
        return s;
    }

    /**
     * Returns false only when the first "(" closes at the last character: "(a and b)" gives false,
     * "(a) and (b)" gives true, "a" gives true, and an unclosed "(a" gives false.
     */
    private static boolean condNeedsEnclosingParenthesis(String cond) {
        // a condition already fully enclosed in one pair of parentheses is not surrounded again
        if (cond.startsWith("(")) {
            int count = 1;
            for (int i=1; i<cond.length(); i++) {
                if (cond.charAt(i) == '(') {
                    count++;
                }
                else if (cond.charAt(i) == ')') {
                    count--;
                }
                if (count == 0) {
                    return (i < cond.length()-1);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Wraps the first getElemProp argument in single quotes unless it already starts with one,
     * trimming spaces. "getElemProp(root.a, 'offset')" becomes "getElemProp('root.a', 'offset')".
     * Recursion on the rest starting at the comma handles later calls, and 12 is the length of
     * "getElemProp(".
     */
    private static String getElemPropToDsel(String s) {
        int poss = s.indexOf("getElemProp(");
        if (poss > -1) {
            poss += 12;
            int pose = s.indexOf(",", poss);
            if (pose > -1) {
                String arg1 = s.substring(poss, pose).trim();
                if (!arg1.startsWith("'")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(s.substring(0, poss));
                    sb.append("'").append(arg1).append("'");
                    String rest = s.substring(pose);
                    sb.append(getElemPropToDsel(rest));
                    return sb.toString();
                }
            }
        }
        return s;
    }


}
