package org.talend.maplang.el.parser;

/**
 * The text of a DSL script or expression. Node ranges and error locations are positions in the
 * parsed content.
 */
public class DslContent {

    private final String _content;

    /**
     * Not final, because escape() replaces it with the normalized text.
     */
    private String _parsedContent;

    /**
     * Empty content, for an empty script.
     */
    public DslContent() {
        this("");
    }

    public DslContent(String content) {
        _content = content;
        _parsedContent = content;
    }

    /**
     * Prepares the text for the lexer: every line break ("\r\n", "\r" or "\n") becomes "\n", so
     * that lines are counted the same way whatever the platform that wrote the text. Columns are
     * unchanged.
     */
    public void escape() {
        if (_content != null) {
            // "\r\n" is replaced first, so a Windows line break becomes one "\n" and not two.
            _parsedContent = _content.replace("\r\n", "\n").replace('\r', '\n');
        }
    }

    /**
     * The text given to the parser: the original content, with line breaks normalized once
     * {@link #escape()} has been called.
     */
    public String getParsedContent() {
        return _parsedContent;
    }
}
