package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.interpreter.Messages;

/**
 * Text given to a regular expression: reading a character after the deadline throws an
 * {@link ExprLangFunctionException}, which stops a match that runs too long.
 */
public class TimeoutCharSequence implements CharSequence {

    private final CharSequence _input;

    private final long _timeoutMillis;

    /**
     * Absolute time in milliseconds, shared with every subsequence.
     */
    private final long _deadline;

    /**
     * The deadline is timeoutMillis from now.
     */
    public TimeoutCharSequence(CharSequence input, long timeoutMillis) {
        this(input, timeoutMillis, System.currentTimeMillis() + timeoutMillis);
    }

    private TimeoutCharSequence(CharSequence input, long timeoutMillis, long deadline) {
        _input = input;
        _timeoutMillis = timeoutMillis;
        _deadline = deadline;
    }

    @Override
    public char charAt(int index) {
        // Only charAt checks the clock; length and toString never throw, so a match is stopped
        // only when it reads characters.
        if (System.currentTimeMillis() > _deadline) {
            throw new ExprLangFunctionException(Messages.getMessage("TimeoutCharSequence.timeout", _timeoutMillis));
        }
        return _input.charAt(index);
    }

    @Override
    public int length() {
        return _input.length();
    }

    /**
     * The part keeps the deadline of the whole.
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // The deadline is kept rather than restarted, so work on parts counts against the same
        // time limit.
        return new TimeoutCharSequence(_input.subSequence(start, end), _timeoutMillis, _deadline);
    }

    @Override
    public String toString() {
        return _input.toString();
    }
}
