package ag.shape.groupvox.gate_service.net.protocol;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExtOptsParser {
	/**
	 * input string is parsed using regexp [^&]*=[^&]* as <key,value>
	 * 
	 * <br/>
	 *Will return empty hashtable if data is null or empty
	 * 
	 * @param data
	 * @return never return null
	 */
	public static Hashtable<String, String> parseToHashtable(String data) {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		
		if(data==null || "".equals(data)) return ret;

		int pos =0;
		int amp = data.indexOf('&', pos);
		do{
			// When amp is -1 the token runs to the end, and pos becomes 0, which ends the loop.
			String token = data.substring(pos, (amp==-1?data.length():amp));
			
			// Each token must contain '='. A repeated key keeps the value from its last
			// occurrence.
			String key = token.substring(0, token.indexOf('='));
			String value = token.substring(token.indexOf('=')+1);
			ret.put(key, value);
			
			pos = amp+1;
			amp = data.indexOf('&', pos);
		}while( pos!=0 );
		
		return ret;
	}
	
	/**
	 * extract value from the data given by params. regexp value (?<==)
	 * @param data
	 * @return
	 */
	public static List<String> parseToList(String data) {
		List<String> ret = new ArrayList<String>();
		
		if(data==null || "".equals(data)) return ret;

		int pos =0;
		int amp = data.indexOf('&', pos);
		do{
			String token = data.substring(pos, (amp==-1?data.length():amp));
			
			// A token without '=' is added whole, because indexOf returns -1 and -1 + 1 = 0.
			String value = token.substring(token.indexOf('=')+1);
			ret.add(value);
			
			pos = amp+1;
			amp = data.indexOf('&', pos);
		}while( pos!=0 );
		
		return ret;
	}
	
	/**
	 *  data is a  set of key,value pairs like:
	 *  'ids=id1|value1&id2|value2&id3|value3 generically 'key=key1|value1&key2|value2&Key3|value3 
	 *
	 *  @param data
	 */

	public static Hashtable<String, String> parseIds(String data) {
		Hashtable<String, String> ret = new Hashtable<String, String>(); 
		if(StringUtils.isNotEmpty(data)){
			// Only the text between the first and second '=' is used. For example, "ids=a|1&b|2"
			// gives {a=1, b=2}.
			String[] parts=data.split("=");
			String valueString=parts.length>1?parts[1]:"";
			if(StringUtils.isNotEmpty(valueString)){
				for(String s: valueString.split("&")){
					// Each entry needs a '|', or pair[1] throws.
					String[]  pair = s.split("\\|");
					ret.put(pair[0],pair[1]);
				} 
			}
		}
		return ret;
	} 	

}
