/*
 * Holds one parsed protocol command: a name checked against a fixed list, and a table of
 * parameters whose values are typed by parameter name. The constructor hands the raw line and this
 * instance to CommandParser. setName and setParam store a name and parameters, and the getters
 * read them back, throwing IllegalArgumentException when a required parameter is absent. Static
 * helpers escape text for the wire format, hex-encode characters and XOR strings. toString renders
 * the command as its name followed by name(value) pairs, and hides the text of Msg commands unless
 * private-data logging is enabled.
 */
package ag.shape.groupvox.gate_service.net.protocol;

import ag.shape.groupvox.utils.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ProtocolCommand
{
  // Error message for parser.
  private static final String PARSER_MESSAGE_1 = "Invalid command name: ";
  private static final String PARSER_MESSAGE_2 = "Unsupported param name: ";
  private static final String PARSER_MESSAGE_3 = "Parametr not set: paramName=";

  /**
   * Digits indexed by a 4-bit value from 0 to 15; wordToHex picks one per nibble.
   */
  private static char[] hexDigit = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    
  /**
   * List of known command names.
   */
  private String[] names = {"Id","Transp","Auth","Cle","Group","GroupHash","DlgSync","Chat","St","Msg","Err"
                            ,"Fail","Nop","Rdr","SrvInfo","AvatarHash","AvatarReq", "AvatarReady", "GoTo", "Params"
                            ,"Feature","SrvInfo","DlgSync","Join","Bye","Typing","CleHash", "UserInfo","RegAck"
                            ,"MsgStatus", "MsgAck", "UnregAck", "Alert", "Add", "Rem"
                        };

  /**
   * Command name.
   */
  private String _commandName = null;

  /**
   * Command parameters are represented as a Hashtable: parameter keys are parameter names, parameter values - running per parameter.
   */
  private Hashtable<String, Object> _params = new Hashtable<String, Object>();

  /**
   * Reused by toStringPrivateInfo, which clears it on each call; each call returns a new String,
   * so earlier results are not changed by later calls.
   */
  private StringBuilder toStringBuf = new StringBuilder(0);
 
  /**
   * Class constructor, which parses the command and sets the command name and parameters.
   *
   * @param cmd - command line in string form
   *
   * @throws RuntimeException if the command cannot be parsed
   */
  public ProtocolCommand(String cmd) throws RuntimeException
  {
    // Parsing is delegated to CommandParser with this instance, and any RuntimeException it throws
    // makes construction fail.
    new CommandParser(cmd, this).parse();
  }

  public void setName(String name)
  {
    // The name must match an entry of names exactly, case included, so "msg" is rejected while
    // "Msg" is accepted; on rejection _commandName keeps its previous value.
    if (!known(name))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_1 + name);
    }
    _commandName = name;
  }
  public String getName()
  {
    return _commandName;
  }

  /**
   * Each UTF-16 char becomes four uppercase hex digits, so the result is four times the input
   * length; "Ab" gives "00410062".
   */
  public static String stringToHex(String s) {
    StringBuilder result = new StringBuilder("");
    for (int i=0; i<s.length(); i++) {
      result.append(wordToHex(s.charAt(i)));
    }
    return result.toString();
  }
  /**
   * Splits the value into four base-16 digits by dividing by 4096, 256 and 16; 65 gives 0, 0, 4,
   * 1, so "0041". Values from 0 to 65535 keep every index inside the digit table.
   */
  public static String wordToHex(int c) {
    char d1,d2,d3,d4;
    d1 = hexDigit[c / 4096];
    c %= 4096;
    d2 = hexDigit[c / 256];
    c %= 256;
    d3 = hexDigit[c / 16];
    c %= 16;
    d4 = hexDigit[c];
    return ""+d1+d2+d3+d4;
  }
  /**
   * XORs each char of msg with the key char at the same position, wrapping around the key; with a
   * 2-char key over a 5-char message the key indices run 0,1,0,1,0. Applying it twice with the
   * same key restores msg.
   */
  public static String xor(String msg, String code) {
    StringBuilder result = new StringBuilder();
    int codeIndex = 0;
    for (int i = 0; i < msg.length(); i++) {
      result.append((char) (msg.charAt(i) ^ code.charAt(codeIndex)));
      codeIndex = (codeIndex + 1) % code.length();
    }
    return result.toString();
  }
    
  /**
   * Null or empty input is returned as is. Otherwise parentheses, backslash, newline and carriage
   * return get backslash forms and '|' becomes "\l", so a value can sit inside name(value) without
   * closing it early; "a(b)|c" becomes "a\(b\)\lc".
   */
  public static String escape(String s)
  {
    if (!StringUtils.isEmpty(s))
    {
      int len = s.length();
      StringBuilder result = new StringBuilder(len);
      for (int i = 0; i < len; i++)
      {
        char c = s.charAt(i);
        switch (c)
        {
          case '(':
          {
            result.append("\\(");
            break;
          }
          case ')':
          {
            result.append("\\)");
            break;
          }
          case '\\':
          {
            result.append("\\\\");
            break;
          }
          case '\n':
          {
            result.append("\\n");
            break;
          }
          case '\r':
          {
            result.append("\\r");
            break;
          }
          case '|':
          {
            result.append("\\l");
            break;
          }
          default:
          {
            result.append(c);
          }
        }
      }
      s = result.toString();
    }

    return s;
  }

  /**
   * setParam stores the string values of these names as Integer, and getIntParam casts them back
   * to Integer.
   */
  private boolean isIntParam(String name)
  {
    return ("prt".equals(name) || "cnwdt".equals(name) || "cnhgt".equals(name) || "clrs".equals(name) 
               || "ulevel".equals(name) || "ecount".equals(name) || "status".equals(name)
               || "smsid".equals(name) || "credits".equals(name) || "size".equals(name)
           ); 
  }
  private boolean isBooleanParam(String name)
  {
    return ("emu".equals(name) || "plug".equals(name) || "end".equals(name) || "isbot".equals(name) 
           || "auth".equals(name) || "direction".equals(name) || "stopRecording".equals(name)
           );
  }
  private boolean isByteParam(String name)
  {                                            
    return ("code".equals(name));
  }
  private boolean isCharParam(String name)
  {                                                                 
    return false;
  }
  private boolean isStringParam(String name)
  {
    return ("id".equals(name) || "nick".equals(name) || "lgn".equals(name) || "ver".equals(name) 
                || "text".equals(name) || "pwd".equals(name) || "prop".equals(name) 
                || "trlst".equals(name) || "hst".equals(name) || "desc".equals(name)
                || "msg".equals(name) || "plt".equals(name) || "prf".equals(name) || "enc".equals(name) 
                || "loc".equals(name) || "conf".equals(name) || "cmd".equals(name) || "st".equals(name)
                || "rsn".equals(name) || "inst".equals(name) || "sid".equals(name) || "ip".equals(name)
                || "port".equals(name) || "image".equals(name) || "msgId".equals(name) || "grpid".equals(name)
                || "grpids".equals(name) || "dlgid".equals(name) || "cversion".equals(name) || "clehash".equals(name)
                || "uurl".equals(name)|| "unote".equals(name) || "uversion".equals(name) || "psm".equals(name)
                || "timeUTC".equals(name) || "hash".equals(name) || "sessionKey".equals(name) || "extOpts".equals(name)
                || "displayName".equals(name) || "tr".equals(name) || "conn".equals(name) || "url".equals(name)
           );
  }
  /**
   * 
   * @param name parameter name
   * @param value object value
   */
  public void setParam(String name,Object value)
  {
    // Stores the value without conversion, so a getter that casts (getIntParam, getBooleanParam)
    // needs a value of the matching type.
    _params.put(name,value);
  }
  /**
   * 
   * @param name parameter name
   * @param value running per parameter
   */
 
  public void setParam(String name,String value) throws RuntimeException
  {
    try {
      // The type comes from the first list that matches, in this order: byte, int, string, char,
      // boolean; names in no list are kept as plain strings.
      if (isByteParam(name)) { // byte
        _params.put(name,Byte.parseByte(value));
      }
      else if (isIntParam(name)) { // int
        _params.put(name,Integer.valueOf(value));
      }
      else if (isStringParam(name)) { //string
        _params.put(name,value);
      }
      else if (isCharParam(name)) { //char
        _params.put(name, value.charAt(0));
      }
      else if (isBooleanParam(name)) { // bool
        // Only the exact text "true" maps to TRUE; "TRUE", "1" or anything else becomes FALSE.
        _params.put(name,value.equals("true") ? Boolean.TRUE : Boolean.FALSE);
      }
      else {
        _params.put(name,value); //string 
      }
    }
    catch (NumberFormatException e)
    {
      // A NumberFormatException from a byte or int value, such as "prt" set to "abc", is rethrown
      // as a RuntimeException whose message starts with the raw value.
      throw new RuntimeException (value+"; n=0");
    }
  }

  /**
   * 
   * @param name parameter name
   * @return reference to parameter value if parameter exist or null otherwise
   */
  public Object getParam(String name)
  {
    return _params.get(name);
  }
  @Override
  public String toString()
  {
    return toStringPrivateInfo(Logger.loggingWithPrivateDataEnabled);
  }
  
  /**
   * Clears the shared buffer, writes the command name, then appends " name(value)" for each
   * parameter in Hashtable iteration order, which is not sorted. Values are escaped the same way
   * as outgoing text.
   */
  public String toStringPrivateInfo(boolean includePrivateInfo)
  {
    Iterator<Map.Entry<String, Object>> it = _params.entrySet().iterator();
 
    toStringBuf.setLength(0);
    toStringBuf.append(_commandName);

    while (it.hasNext()) {
      Map.Entry<String, Object> entry = it.next();
      String name = entry.getKey();
      Object value = entry.getValue();

      toStringBuf.append(" ").append(name).append("(");
      // A sensitive value is replaced by "*hidden:<hash>*", so logs can still tell equal values
      // apart without showing them.
      if (!includePrivateInfo && isPrivateSensitiveParam(name)) {
        toStringBuf.append("*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
      } else {
        toStringBuf.append(escape(value.toString()));
      }
      toStringBuf.append(")");
    }
    
    return toStringBuf.toString();
  }
  
  public boolean isPrivateSensitiveParam(String paramName) {
    // Only the "text" parameter of a Msg command counts as sensitive, and both comparisons ignore
    // case.
    return "Msg".equalsIgnoreCase(_commandName) ? "text".equalsIgnoreCase(paramName) : false;
  }

  private boolean known(String name)
  {
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].equals(name))
      {
        return true;
      }
    }
    return false;
  }
  /**
   * 
   * @param paramName parameter name
   * @return is parameter of command
   */
  public boolean hasParam(String paramName)
  {
    // A key mapped to null counts as absent, so the getters treat it like a missing parameter.
    return (_params.containsKey(paramName) && _params.get(paramName) != null);
  }
  public String getId() throws IllegalArgumentException
  {
    return getStringParam("id");
  }

  /**
   * "id2" is in none of the typed lists, so setParam stores it as the raw string.
   */
  public String getId2() throws IllegalArgumentException
  {
      return getStringParam("id2");
  }

  public char getTr() throws IllegalArgumentException
  {
    return getCharParam("tr");
  }

  /**
   * Splits "tr" on '|' and keeps the first char of each non-empty piece, so "a|bc||d" yields [a,
   * b, d]. A missing "tr" throws from getStringParam instead of returning an empty list.
   */
  public ArrayList<Character> getTrs() throws IllegalArgumentException
  {
    ArrayList<Character> trList = new ArrayList<Character>();
    String trValue = getStringParam("tr");
    if (trValue != null && trValue.length() > 0)
    {
      String[] trs = trValue.split("\\|");
      for (int i = 0; i < trs.length; i++)
      {
        String tr = trs[i];
        if (tr != null && tr.length() > 0)
        {
          trList.add(Character.valueOf(tr.charAt(0)));
        }
      }
    }

    return trList;
  }
  
  public String getStStr() throws IllegalArgumentException
  {
    return getStringParam("st");
  }
  

  public String getConnStr() throws IllegalArgumentException
  {
    return getStringParam("conn");
  }


  public String getPsm() throws IllegalArgumentException
  {
    return getStringParam("psm");
  }


  public String getNick() throws IllegalArgumentException
  {
    return getStringParam("nick");
  }

  public String getDisplayName() throws IllegalArgumentException
  {
    return getStringParam("displayName");
  }
  
  public byte getCode() throws IllegalArgumentException
  {
    return getByteParam("code");
  }
  
  public String getText() throws IllegalArgumentException
  {
    return getStringParam("text");
  }
  
  public String getMsg() throws IllegalArgumentException
  {
    return getStringParam("msg");
  }

  public String getMsgId() throws IllegalArgumentException
  {
    return getStringParam("msgId");
  }

  public String getDesc() throws IllegalArgumentException
  {
    return getStringParam("desc");
  }
  public String getRsn() throws IllegalArgumentException
  {
    return getStringParam("rsn");
  }
  public String getInstId() throws IllegalArgumentException
  {
    return getStringParam("inst");
  }
  public boolean getEnd() throws IllegalArgumentException
  {
    return getBooleanParam("end");
  }
  
  /**
   * A missing "direction" defaults to true; a present value is read as the stored Boolean.
   */
  public boolean getDirection()
  {
    boolean present = hasParam("direction");
    return present ? getBooleanParam("direction") : true;
  }
  
  public String getLgn() throws IllegalArgumentException
  {
    return getStringParam("lgn");
  }
  
 
  public String getInfoMap() throws IllegalArgumentException
  {
    return getStringParam("infoMap");
  }
 
  /**
   * Any failure yields 0 instead of an exception, whether "time" is missing, not a String or not a
   * number.
   */
  public long getTime()
  {
    long ltime = 0;
    try {
      String msgTime = getStringParam("time");
      ltime = Long.parseLong(msgTime);
    }
    catch (Exception e) {
    }
    return ltime;
  }

  public String getTimeUTC() throws IllegalArgumentException
  {
    return getStringParam("timeUTC");
  }

  public String getExtOpts() throws IllegalArgumentException
  {
    return getStringParam("extOpts");
  }

  public String getDlgID() throws IllegalArgumentException
  {
    return getStringParam("dlgid");
  }
 
  /**
   * Throws IllegalArgumentException when the parameter is missing. A present value that setParam
   * typed as non-string, such as "prt", makes the cast throw ClassCastException instead.
   */
  public String getStringParam(String paramName) throws IllegalArgumentException
  {
    if (!hasParam(paramName))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
    }
 
    return (String)getParam(paramName);
  }
 
  private byte getByteParam(String paramName) throws IllegalArgumentException
  {
    if (!hasParam(paramName))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
    }
    return ((Byte)getParam(paramName)).byteValue();
  }
 
  public int getIntParam(String paramName) throws IllegalArgumentException
  {
    if (!hasParam(paramName))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
    }
    return ((Integer)getParam(paramName)).intValue();
  }
 
  /**
   * After checking that paramName is present, reads the "tr" string and returns its first char; an
   * empty "tr" throws IllegalArgumentException.
   */
  private char getCharParam(String paramName) throws IllegalArgumentException
  {
    if (!hasParam(paramName))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
    }
    
    // tr is optional parameter with possible multiple values separated by '|'.
    String p = getStringParam("tr");
    if (p.length() > 0) {
      return (p.charAt(0));
    }
    else {
      throw new IllegalArgumentException(PARSER_MESSAGE_3 + paramName);
    }
  }
 
  private boolean getBooleanParam(String paramName) throws IllegalArgumentException
  {
    if (!hasParam(paramName))
    {
      throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
    }
    return ((Boolean)getParam(paramName)).booleanValue();
  }

  public boolean getStop() throws IllegalArgumentException
  {
    return getBooleanParam("stopRecording");
  }
  
  public String getMsgSt(){
      return getStringParam("st");
  }
}
