/*
 * Maps the CONNECT_VIA setting to a gate host name and resolves that host to an IP address.
 * getConnectUrl clamps the setting into the GATE_URLS table and takes the first entry of that row.
 * getConnectAddress passes that host through the shared DNSResolver and keeps the result in
 * lastIPAddress. The public methods are synchronized on the class because resolution writes that
 * shared static field.
 */
package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.utils.Logger;

public class URLProvider {
	private static DNSResolver mDNSResolver = new DNSResolver();
	public static final String[] URL_CHOICE_LABELS = new String[] {
		"ptt.gate.example",
		"Test Gate 1",
		"Test Gate 2",
		"192.168.0.184",
		"192.168.0.168"
		
	};
	// indexed by the CONNECT_VIA setting, in the same order as URL_CHOICE_LABELS
	private final static String[][] GATE_URLS = { 
		{"ptt.gate.example"}, // CHOICE IS: real
		{"gatetest1.gate.example"}, //  CHOICE IS: test 1
		{"gatetest2.gate.example"},  // CHOICE IS: test 2
		{"192.168.0.184"},
		{"192.168.0.168"}
	}; 

	private static String lastIPAddress = "";

	public static synchronized String getConnectUrl(ISettings settings){
		int connect_via = getConnectionGateIndex(settings);
		return GATE_URLS[connect_via][0];
	}	
	/**
	 * Indices at or past the table length fall back to 0, so a setting of 7 yields row 0,
	 * ptt.gate.example.
	 */
	private static int getConnectionGateIndex(ISettings settings) {
		int connect_via = settings.getIntProperty(IntSettingKeys.CONNECT_VIA);
		if(connect_via>=GATE_URLS.length){
			connect_via=0;
		}
		return connect_via;
	}
	
	public static synchronized String getConnectAddress(ISettings settings) {
		return getNextDNSIp(getConnectUrl(settings));
	}

	// falls back to the last resolved address if resolving fails
	private static String getNextDNSIp(String aUrl) {
		try {
			lastIPAddress = mDNSResolver.resolve(aUrl);
		} catch (Exception e) {
			Logger.d("get next DNS IP error: " + e);			
		}
		// Before any successful resolve, this returns the field's initial value.
		return lastIPAddress;
	}

	private static String getConnectType(ISettings settings) {
		int connect_via =getConnectionGateIndex(settings); 
		return URL_CHOICE_LABELS[connect_via];
	}

}
