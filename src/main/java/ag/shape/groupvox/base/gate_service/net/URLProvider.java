package ag.shape.groupvox.base.gate_service.net;

import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.base.utils.Logger;

/**
 * class responsibility:
 * give the server url
 *
 * Logic
 * 1. Pick the gate chosen by the CONNECT_VIA setting (the first gate if settings are missing or invalid).
 * 2. Resolve the gate host name to an IP address.
 * 3. If resolving fails, return the last resolved address.
 *
 */
public class URLProvider {
	
	private static DNSResolver mDNSResolver = new DNSResolver();

	public static final String [] URL_CHOICE_LABELS = { "ptt.vendor.example", "Test Gate 1","Test Gate 2","192.168.0.184", "192.168.0.168" };



	/**
	 * Rows must stay in the same order as URL_CHOICE_LABELS, because CONNECT_VIA indexes both
	 * arrays.
	 */
	private static final String [][] GATE_URLS = {

			{ "ptt.vendor.example" },
			{ "gatetest1.vendor.example"  },
			{ "gatetest2.vendor.example" },

			{ "192.168.0.184" },
			{ "192.168.0.168" }
	};


	private static String lastIPAddress = "";

	/**
	 * @return host name of the gate chosen in the settings
	 */
	public synchronized static String getConnectUrl(ISettings settings) {
        int connect_via = getConnectionGateIndex(settings);
		return GATE_URLS[connect_via][0];
	}

    private static int getConnectionGateIndex(ISettings settings) {
        int connect_via = 0;
        if(settings!=null && settings.isValid()) {
            connect_via = settings.getIntProperty(IntSettingKeys.CONNECT_VIA);
            // An out-of-range setting such as 7 or -1 falls back to gate 0.
            if(connect_via<0 || connect_via>=GATE_URLS.length)
                connect_via = 0;
        }
        return connect_via;
    }

	/**
	 * Synchronized because every caller shares lastIPAddress.
	 */
	public synchronized static String getConnectAddress(ISettings settings) {
		return getNextDNSIp(getConnectUrl(settings));
	}

	private static String getNextDNSIp(String url) {
		try {
			// If resolving fails, the value from the last successful resolve is returned,
			// whichever gate it came from.
			lastIPAddress = mDNSResolver.resolve(url);
		} catch (Exception e) {
			Logger.d("get next DNS IP error: "+e);
		}
		return lastIPAddress;
	}

	private static String getConnectType(ISettings settings) {
        int connect_via = getConnectionGateIndex(settings);
		return URL_CHOICE_LABELS[connect_via];
	}
	
}
