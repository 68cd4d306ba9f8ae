/*
 * Reads characters from a CharBuffer one at a time, tracks line, column and offset, and matches
 * the input against literal characters or small backslash patterns. The position lives in a
 * LexerSharedInputState. mark pushes a clone of it onto the markers stack together with a buffer
 * mark, and rewind pops it back. This lets look-ahead checks such as checkMatch consume input and
 * then restore everything. The match methods consume for real, append matched characters to the
 * token text when saving is on, and throw MismatchedCharException at the first difference. Column
 * counting follows the newline string from setNewLineString and the tab size.
 */
package org.talend.transform.io.flat.antlr;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Character scanner with mark/rewind support for look-ahead matching of patterns in streamed input.
 */
public class CharScanner implements Closeable {
	
	final private static Logger _log = LoggerFactory.getLogger(CharScanner.class);
	final private static char BACK_SLASH = '\\';
	/**
	 * Means no character. As a checkMatch lastChar it asks for nothing after the pattern, and
	 * newLineIgnore keeps this value when the newline string is one character long.
	 */
	static final char NO_CHAR = 0;
	public static final char EOF_CHAR = (char)-1;
	public static final char NEW_LINE = '\n';
	
	protected ANTLRStringBuffer	text;			// text of current token
	protected boolean			saveConsumedInput = true;	// does append() save characters?
	protected int				tabsize = 1;	// tab size for col. calculation

	protected LexerSharedInputState inputState;

	private final CharBuffer charBuffer;

	protected int traceDepth = 0;

	/**
	 * First character of the newline string; consuming it moves to the next line and resets the
	 * column.
	 */
	protected char newLineTrigger;
	/**
	 * Second character of a two-character newline, which adds no column. It stays NO_CHAR when the
	 * newline string is one character long.
	 */
	protected char newLineIgnore;
	/**
	 * Saved states pushed by mark and popped by rewind, so marks must be undone in last-in,
	 * first-out order.
	 */
	protected Stack<LexerSharedInputState> markers = new Stack<LexerSharedInputState>();
	
	/**
	 * Holds the scanner position and the buffer it reads. Copies of it on the markers stack let a
	 * look-ahead be undone.
	 */
	public class LexerSharedInputState implements Cloneable {
		protected int	column = 1;			// current column number
		protected int	line = 1;			// current line number
		protected long offset = 0;
		protected int tokenStartColumn = 1;
		protected int tokenStartLine = 1;
		
		protected CharBuffer input;
		protected String filename;
		
		public LexerSharedInputState(CharBuffer inbuf) {
			input = inbuf;
		}
		
		public void reset() {
			column = 1;
			line = 1;
			offset = 0;
			tokenStartColumn = 1;
			tokenStartLine = 1;
			filename = null;
			input.reset();
		}
		
		public void copyFrom(LexerSharedInputState other) {
			column = other.column;
			line = other.line;
			offset = other.offset;
			tokenStartColumn = other.tokenStartColumn;
			tokenStartLine = other.tokenStartLine;
			filename = other.filename;
			input = other.input;
		}
		
		/**
		 * Marks the buffer first, then saves a shallow clone of the current position, so
		 * popAndRewind can restore both. The returned marker belongs to the buffer.
		 */
		public int pushAndMark() {
			int marker = input.mark();
			markers.push(this.cloneMe());
			return marker;
		}
		
		/**
		 * Rewinds the buffer to the marker, copies the saved position back into this same object
		 * and drops the clone's buffer reference; callers keep using this object.
		 */
		public void popAndRewind(int marker) {
			input.rewind(marker);
			LexerSharedInputState other = markers.pop();
			this.copyFrom(other);
			other.close();
		}
		
		public LexerSharedInputState cloneMe() {
			try {
				return (LexerSharedInputState) clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}			
		}
		
		public void close() {
			input = null;
		}
	}
	
	/**
	 * charBuffer is kept apart from inputState, so close reaches this buffer even after
	 * setInputState has swapped the state.
	 */
	public CharScanner(CharBuffer cb) {
		text = new ANTLRStringBuffer();
		inputState = new LexerSharedInputState(cb);
		charBuffer = cb;
	}
	
	/**
	 * Accepts one or two characters. For example "\r\n" sets the trigger to '\r' and the ignored
	 * character to '\n'; any other length throws.
	 */
	public void setNewLineString(String newLine) {
		if( (newLine.length() < 1) || (newLine.length() > 2))
			throw new RuntimeException("Can't handle newline value of: " + newLine);
		newLineTrigger = newLine.charAt(0);
		if(newLine.length() == 2) {
			newLineIgnore = newLine.charAt(1);
		}
	}
	
	public void setSavedConsumedInput(boolean saved) {
		saveConsumedInput = saved;
	}
	
	/** Append a character to the text buffer if consumed input is saved.
	 */
	public void append(char c) {
		if (saveConsumedInput) {
			text.append(c);
		}
	}

	/** Append a string to the text buffer if consumed input is saved.
	 */
	public void append(String s) {
		if (saveConsumedInput) {
			text.append(s);
		}
	}

	/** Commit the underlying input buffer
	 */
	public void commit() {
		inputState.input.commit();
	}

	public int getColumn() {
		return inputState.column;
	}
	public void setColumn(int c) {
		inputState.column = c;
	}

	public String getFilename() {
		return inputState.filename;
	}

	public CharBuffer getCharBuffer() {
		return inputState.input;
	}

	public LexerSharedInputState getInputState() {
		return inputState;
	}

	public void setInputState(LexerSharedInputState state) {
		inputState = state;
	}

	public int getLine() {
		return inputState.line;
	}
	public long getOffset() {
		return inputState.offset;
	}
	/**
	 * Moves forward only, discarding one character per step, so going from offset 10 to 13
	 * discards three characters. At end of input discard does not advance the offset, so the
	 * target offset may not be reached.
	 */
	public void setOffset(long offset) throws CharStreamException {
		if(offset == inputState.offset)
			return;
		if(offset < inputState.offset)
			throw new CharStreamException("Cannot go backwards: current offset: " + inputState.offset
					+ " requested: " + offset);
		long delta = offset - inputState.offset;
		for(int ii=0; ii<delta; ii++) {
			discard();
		}
	}
	/** Return a string corresponding to the token starting at zero and ending at
	 *  length-1
	 */
	public String getText() {
		return text.toString();
	}
	
	public char [] getBuffer() {
		return text.getBuffer();
	}	
	
	public int getBufferLength() {
		return text.length();
	}	
	
	/** 
	 * Return the nth RAW char of input.
	 */
	public char LARaw(int i) throws CharStreamException {
		return inputState.input.LA(i);
	}

	public int mark() {
		return inputState.pushAndMark();
	}
	
	protected void rewind(int marker) {
		inputState.popAndRewind(marker);
	}

	/** Update line and column for a consumed character; the second
	 *  character of a two-character newline does not advance the column.
	 */
	protected void adjustColumn(char c) {
		// The newline trigger is tested before tab, so a newline string that starts with a tab
		// counts as a line break.
		if(c == newLineTrigger) {
			newline();
		} else if(c == '\t') {
			tab();
		} else if(c != newLineIgnore) {
			inputState.column++;
		}
	}
	
	/**
	 * The column is adjusted before the buffer consumes the character, and offset counts every
	 * consumed character.
	 */
	protected void consumeChar(char c) throws CharStreamException {
		adjustColumn(c);
		inputState.offset++;
		inputState.input.consume();
	}	
	
	/**
	 * At end of input nothing is consumed and offset stays the same, but EOF_CHAR is still
	 * returned and recorded.
	 */
	protected int LAOneConsume() throws CharStreamException {
		int c = inputState.input.LA(1);
		
		if(c != EOF_CHAR) {
			consumeChar((char)c);
		}
		// _checkedChars exists only after the first checkMatch call; from then on it collects
		// every character read here.
		if(_checkedChars != null)
			_checkedChars.append((char)c);
		return c;
	}
	public void discard() throws CharStreamException {
		LAOneConsume();
	}

	protected char LAForCheck() throws CharStreamException {
		char c = inputState.input.LA(1);
		return c;
	}
	
	/**
	 * Consumes until the column equals col exactly. If col is behind the current column, it keeps
	 * going across the line break into the next line; reaching end of input first throws.
	 */
	public void consumeUntilColumn(int col) throws CharStreamException {
		while( ! (col == getColumn()) ) {
			int c = LAOneConsume();
			if(c == EOF_CHAR) {
				throw new CharStreamException(Messages.getMessage("CharScanner_EndOfFileLookingForCol", col));
			}			
		}		
	}
	
	public boolean checkMatch(char matchChar) throws CharStreamException {
		char c = LAForCheck();
		
		if(c == matchChar) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * encode java initter / terminator string; escape sequences are kept as written
	 */
	public static String encodeInitTerm(String str, String encoding) {
		if (str == null)
			return null;

		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		char b = '\\';
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if (c != b) {
				String s = new String(new char[] { c }, 0, 1);
				byte[] bytes = null;
				try {
					bytes = s.getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				for (int j = 0; j < bytes.length; j++)
					bas.write(bytes[j]);
			} else {
				// write keeps the low eight bits of each char, which leaves ASCII escape text
				// intact.
				bas.write(c);
				c = str.charAt(++i);
				bas.write(c);
				if (c == 'u') {
					for (int j = 0; j < 4; j++) {
						c = str.charAt(++i);
						bas.write(c);
					}
				}
			}
		}

		final byte[] bytes = bas.toByteArray();
		final char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so adding 256 maps -1..-128 back to 255..128.
			if (bytes[i] < 0)
				chars[i] = (char) (bytes[i] + 256);
			else
				chars[i] = (char) bytes[i];
		}

		String decoded_string = new String(chars);
		return decoded_string;
	}
	
	/**
	 * Position just after a discarded release character; -1 means none has been recorded.
	 */
	protected int _ignoreLine = -1;
	protected int _ignoreColumn = -1;
	/**
	 * Checks whether initTerm starts at the current position, optionally followed by end of input,
	 * consuming nothing except a release character. If the next two characters are the release
	 * character and the first character of initTerm, the release is discarded, the position after
	 * it is stored, and false is returned. Later calls at that stored position also return false,
	 * so the escaped initTerm is not taken as a match. Only the first character of release is
	 * used.
	 */
	public boolean lookAheadMatch(String initTerm, String release, boolean eof, boolean skipToColumn) throws CharStreamException {
		
		int releaseChar = -1;
		if(release != null)
			releaseChar = release.charAt(0);
		if(initTerm != null && releaseChar != -1) {
			if(getColumn() == _ignoreColumn && getLine() == _ignoreLine) {
				if(_log.isDebugEnabled())
					_log.debug("previously matched release at col: " + _ignoreColumn);
				return false;
			}
			if(LARaw(1) == releaseChar && LARaw(2) == initTerm.charAt(0)) {
				if(_log.isDebugEnabled()) {
					_log.debug("discard release: " + new String(new char[] { (char) releaseChar })
							+ " line: " + getLine() + " col: " + getColumn()
							);
				}
				discard();
				_ignoreColumn = getColumn();
				_ignoreLine = getLine();
				return false;
			}
		}
			
		char lastChar = NO_CHAR; // no trailing character required
		if(eof)
			lastChar = CharScanner.EOF_CHAR; // absolute end
		
		if( ! checkMatch(initTerm, lastChar, skipToColumn)) {
			return false;
		}
		return true;
		
	}	
	
	public static final boolean SKIP_TO_COLUMN = true;
	private StringBuffer _checkedChars;
	/**
	 * Matches patStr against the upcoming input and always rewinds in the finally block, so the
	 * position is unchanged afterwards. \w needs one whitespace character and \W needs one or
	 * more. \c{n} advances to column n and \s{n} skips n characters. Any other escaped character,
	 * such as a second backslash, is matched literally. skipToColumn lets \c and \s move ahead
	 * before any literal has matched; without it, \c fails unless the scanner is already at column
	 * n, and \s fails outright.
	 */
	public boolean checkMatch(String patStr, char lastChar, boolean skipToColumn) throws CharStreamException {
		
		int marker = mark();
		_checkedChars = new StringBuffer();
		try {
			if((patStr != null)) {
				boolean foundBackSlash = false;
				boolean seenChars = false;
				for(int ii=0; ii<patStr.length(); ii++) {	
					char curPatChar = patStr.charAt(ii);
					if( ! foundBackSlash ) {
						if( (curPatChar == BACK_SLASH) ) {
							foundBackSlash = true;
							continue;
						}
					} else { // found BACK_SLASH from previous character so look for special meaning
						foundBackSlash = false;
						switch(curPatChar) { 
					    case 'w':				
						case 'W':
							boolean isInputPatMatched = false;
							seenChars = true;
							char curInputChar;
					    	while(( curInputChar = LAForCheck() ) == ' '
									|| curInputChar == NEW_LINE 
					    			|| curInputChar == '\r'
									|| curInputChar == '\t') {
								isInputPatMatched = true;
								curInputChar = (char)LAOneConsume();
								// For a two-character newline the second character is consumed
								// too, so "\r\n" counts as one whitespace match.
								if( (curInputChar == newLineTrigger) && (newLineIgnore != NO_CHAR) ) {
									discard();									
								}
								// \w stops after one character, while \W loops over the whole run.
								if(curPatChar == 'w')
									break;
							}
					    	if( ! isInputPatMatched )
					    		return false;
					    	continue;
					    case 'c':
					    case 's':
					    	if(patStr.charAt(ii+1) != '{') {
					    		throw new CharStreamException("\\c or \\s must have the number like \\c{nnn} - did not find starting {");
					    	}
					    	// Searching from ii finds this escape's own brace; for example
					    	// "\c{12}" parses 12.
					    	int closingBrace = patStr.indexOf('}', ii);
					    	if(closingBrace == -1) {
					    		throw new CharStreamException("\\c or \\s must have the number like \\c{nnn} - did not find ending }");
					    	}
					    	int number = Integer.parseInt(patStr.substring(ii+2, closingBrace));
					    	if(curPatChar == 'c') {
					    		// The column is tested before consuming, so a scanner already at
					    		// column n consumes nothing. End of input ends the loop without
					    		// failing the check.
					    		do {
					    			if(inputState.column == number) {
					    				seenChars = true;
					    				break;
					    			}
									if( ! skipToColumn && ! seenChars) {
										return false;
									}
					    		} while (LAOneConsume() != EOF_CHAR);
					    	} else {
									if(skipToColumn || seenChars) {
										for (int ss = 0; ss < number; ss++) {
											if (LAOneConsume() == EOF_CHAR) {
												break;
											}
										}
									} else {
										return false;
									}
					    	}
					    	// Jumping to the closing brace lets the loop's increment move past it.
					    	ii = closingBrace;
					    	continue;
					    default:
					    	break;
					    }
					}

					seenChars = true;
					if(LAOneConsume() != curPatChar) {
						return false;
					}
				}
			}
			// NO_CHAR asks for nothing after the pattern. EOF_CHAR requires end of input, because
			// LAOneConsume returns EOF_CHAR there.
			if(lastChar == NO_CHAR) {
				return true;
			}
			if(LAOneConsume() == lastChar) {
				return true;
			} else {
				return false;
			}
		} finally {
			rewind(marker);
		}
	}

	/**
	 * Consumes the characters of testString for real, appends them to the token text and throws at
	 * the first mismatch. \W consumes any run of whitespace as judged by isWhitespace, possibly an
	 * empty one; \w consumes exactly one whitespace character. Other escaped characters match
	 * literally, and a two-character newline appends both of its characters.
	 */
	public void match(Object expectedObj,
			String testString) throws 
				MismatchedCharException,
			  CharStreamException {

			boolean foundBs = false;
			char checkChar;
			char foundChar = NO_CHAR;
			final int EXPECTED_WHITESPACE = -1;
			final int NO_WHITESPACE_EXPECTED = 0;
			final int WHITESPACE_EXPECTED = 1;
			int checkWhiteSpaceCount = 0;
			for (int ii = 0, len = testString.length(); ii < len; ii++) {
				checkChar = testString.charAt(ii);
				// After a backslash, W and w only switch the mode and then reach the mode switch
				// below. For any other letter the mode is unchanged, so the letter is matched
				// literally.
				if (foundBs) {
					foundBs = false;
					switch (checkChar) {
					case 'W':
						checkWhiteSpaceCount = EXPECTED_WHITESPACE;
						break;
					case 'w':
						checkWhiteSpaceCount = WHITESPACE_EXPECTED;
						break;
					}
				} else if (checkChar == BACK_SLASH) {
					foundBs = true;
					continue;
				}
				
				switch (checkWhiteSpaceCount) {
				case EXPECTED_WHITESPACE:
					while (Character.isWhitespace(foundChar = LAForCheck())) {
						if (foundChar == CharScanner.EOF_CHAR) {
							inputState.column--;
							throw new MismatchedCharException(expectedObj,
									foundChar, ' ', false, this);
						} else {
							LAOneConsume();
							append(foundChar);
							if( (foundChar == newLineTrigger) && (newLineIgnore != NO_CHAR) ) {
								append((char)LAOneConsume());									
							}
						}
					}
					checkWhiteSpaceCount = NO_WHITESPACE_EXPECTED;
					break;
				case NO_WHITESPACE_EXPECTED:
					foundChar = (char) LAOneConsume();
					if (foundChar != checkChar) {
						// The mismatching character was already consumed, so the column is stepped
						// back by one before this scanner is passed to the exception.
						inputState.column--;
						throw new MismatchedCharException(expectedObj,
								foundChar, checkChar, false, this);
					}
					append(foundChar);
					break;
				case WHITESPACE_EXPECTED:
					foundChar = (char) LAOneConsume();
					if (!Character.isWhitespace(foundChar)) {
						inputState.column--;
						throw new MismatchedCharException(expectedObj,
								foundChar, ' ', false, this);
					}
					checkWhiteSpaceCount = NO_WHITESPACE_EXPECTED;
					append(foundChar);
					if( (foundChar == newLineTrigger) && (newLineIgnore != NO_CHAR) ) {
						append((char)LAOneConsume());									
					}
					break;
				}
			}
		}
	
	/**
	 * Consumes one character and, on success, appends the expected character.
	 */
	public void match(Object obj, char c) throws MismatchedCharException,
			CharStreamException {
		char found = (char) LAOneConsume();
		if (found != c) {
			inputState.column--;
			throw new MismatchedCharException(obj, found, c, false, this);
		}
		append(c);
	}
	
	/**
	 * Succeeds on any character other than c, including end of input when c is not EOF_CHAR, and
	 * appends what was found.
	 */
	public void matchNot(Object obj, char c) throws MismatchedCharException,
			CharStreamException {
		char found = (char) LAOneConsume();
		if (found == c) {
			inputState.column--;
			throw new MismatchedCharException(obj, found, c, true, this);
		}
		append(found);
	}
	
	/** Advance to the next line and reset the column.
	 */
	public void newline() {
		inputState.line++;
		inputState.column = 1;
	}
	/** Advance the current column number by an appropriate amount 
	 * according to tab size. 
	 * This method is called from adjustColumn().
	 * Note: in order for tab sizes other then 1 to work, must also call
	 * setTabSize
	 */
	public void tab() {
		// Moves to the column just after the next multiple of tabsize. With tabsize 4, column 2
		// becomes 5 and column 5 becomes 9.
		int c = getColumn();
		int nc = ( ((c-1)/tabsize) + 1) * tabsize + 1;
		setColumn( nc );
	}
	/** Set the tab size used for column calculation
	 * @param size
	 */
	public void setTabSize(int size) {
		tabsize = size;
	}
	/** Return the tab size
	 * @return
	 */
	public int getTabSize() {
		return tabsize;
	}

	/** Reset the text buffer for next token
	 */	
	public void resetText() {
		// Also records where the next token starts.
		text.setLength(0);
		inputState.tokenStartColumn = inputState.column;
		inputState.tokenStartLine = inputState.line;
	}

	public void setFilename(String f) {
		inputState.filename = f;
	}

	public void setLine(int line) {
		inputState.line = line;
	}

	public void setText(String s) {
		// resetText clears the text and records the token start before the new text is appended.
		resetText();
		text.append(s);
	}
	/** Return the buffer holding the text of the current token
	 */
	public ANTLRStringBuffer getTokenBuffer() {
		return text;
	}

	@Override
	public void close() throws IOException {
		// Closes the buffer given to the constructor, not one installed through setInputState.
		charBuffer.close();
	}
}
