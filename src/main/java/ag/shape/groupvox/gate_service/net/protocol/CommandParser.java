/*
 * Parses a command string into a ProtocolCommand: a letter-only name, then space-separated
 * parameters written key(value). A single cursor, _pos, moves forward through the string. parse()
 * reads the name, then alternately requires whitespace and a parameter until the input ends.
 * Parameter values may use backslash escapes. Any grammar violation throws a RuntimeException
 * whose message carries the input and the cursor position.
 */
package ag.shape.groupvox.gate_service.net.protocol;

import ag.shape.groupvox.utils.Logger;

/**
 * This class parses string commands to ProtocolCommand structures.
 * <p>
 * Instances of this class should not be reused, i.e. you should create a new
 * instance for each ProtocolCommand to be parsed.
 */
public class CommandParser {
	private String _strCmd = null ;
	private ProtocolCommand _cmd = null ;
	private int _pos = 0 ;

	public CommandParser(String strCmd, ProtocolCommand cmd) {
		_strCmd = strCmd ;
		_cmd = cmd ;
		_pos = 0 ;
	}

	/**
	 * Example: CALL id(5) to(a\lb) yields name CALL, id=5 and to=a|b. A failure while reading the
	 * name is only logged, but every later grammar error propagates to the caller.
	 */
	public void parse() throws RuntimeException {

		try {
			_cmd.setName(parseName());
		} catch (Exception e) {
			Logger.e("Error while calling parseName() or setName() in CommandParser. ", e);
		}
		skipWhiteSpace() ;
		while (!finished()) {
			parseParam();
			skipWhiteSpace();
		}
	}

	public String parseName() {
		int oldPos = _pos ;
		while (!finished() && isLetter(_strCmd.charAt(_pos)))
			_pos++ ;
		return _strCmd.substring(oldPos, _pos) ;
	}

	public void parseParam() throws RuntimeException {
		String name = parseParamName() ;
		skip('(') ;
		String value = parseParamValue() ;
		skip(')') ;
		_cmd.setParam(name, value) ;
	}

	/**
	 * At end of input, charAt itself throws StringIndexOutOfBoundsException, which is also a
	 * RuntimeException.
	 */
	public void skip(char c) throws RuntimeException {
		if (_strCmd.charAt(_pos) != c)
			throw new RuntimeException(_strCmd+"; n="+_pos) ;
		_pos++ ;
	}

	
	/**
	 * Stops at '(' without consuming it. An empty name is accepted, while running off the end or
	 * meeting any character that is not a letter or digit throws.
	 */
	public String parseParamName() throws RuntimeException {
		int oldPos = _pos ;
		while (_strCmd.charAt(_pos) != '(') {
			if (isLetter(_strCmd.charAt(_pos)) || isNumber(_strCmd.charAt(_pos))) {
				_pos++ ;
				if (finished()) {
					throw new RuntimeException(_strCmd+"; n="+_pos);
				}
			} else {
				throw new RuntimeException(_strCmd+"; n="+_pos);
			}
		}
		return _strCmd.substring(oldPos, _pos);
	}
	
	public String parseParamValue() throws RuntimeException {
		StringBuilder value = new StringBuilder(200) ;
		if (finished()) 
			throw new RuntimeException(_strCmd+"; n="+_pos) ;
		// A closing ')' must occur before the end of input, and an unescaped '(' is taken
		// literally.
		while (_strCmd.charAt(_pos) != ')') 
		{
			char c = _strCmd.charAt(_pos) ;
			if (c == '\\') { 
				// escape mechanism
				_pos++ ;
				if (finished()) 
					throw new RuntimeException(_strCmd+"; n="+_pos) ;
				// \l stands for '|', and any escape other than the six listed throws.
				switch(_strCmd.charAt(_pos)) {
				case 'n':
					value.append('\n') ;
					break ;
				case 'r':
					value.append('\r') ;
					break ;
				case 'l':
					value.append('|') ;
					break ;
				case '(':
					value.append('(') ;
					break ;
				case ')':
					value.append(')') ;
					break ;
				case '\\':
					value.append('\\') ;
					break ;
				default:
					throw new RuntimeException(_strCmd+"; n="+_pos) ;	
				}
			} else {
				value.append(c) ;
			}
			_pos++ ;
			if (finished()) 
				throw new RuntimeException(_strCmd+"; n="+_pos) ;
		}
		return value.toString() ;
	}

	/**
	 * At least one space is required between tokens unless the input has ended, so Ab(1) fails
	 * here right after the name Ab.
	 */
	public void skipWhiteSpace() throws RuntimeException {
		if (!finished() && !isWhitespace(_strCmd.charAt(_pos))) 
			throw new RuntimeException(_strCmd+"; n="+_pos);
		while (!finished() && isWhitespace(_strCmd.charAt(_pos)))
			_pos++ ;
	}	
	
	private boolean finished() {
		return _pos >= _strCmd.length();
	}
	
	public static boolean isLetter(char symbol) {
		return ((symbol >= 'a') && (symbol <= 'z')) || ((symbol >= 'A') && (symbol <= 'Z')) ;
	}

	public static boolean isNumber(char symbol) {
		return ((symbol >= '0') && (symbol <= '9')) ;
	}
	
	public static boolean isWhitespace(char symbol) {
		return (symbol == ' ');
	}
}
