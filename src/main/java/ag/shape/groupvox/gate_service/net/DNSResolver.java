/*
 * Resolves a host name to one of its IP addresses, picked at random among all addresses
 * InetAddress returns, so repeated calls spread connections across them.
 */
package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.utils.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

public class DNSResolver {

	private final Random mRandom = new Random();

	public String resolve(String host) {

		String ip = null;

		Logger.v("resolve: " + host);

		Vector<String> addresses = getAddresses(host);
		int random = mRandom.nextInt(addresses.size());

		ip = addresses.get(random);
		Logger.v("resolved:" + ip);
		return ip;
	}

	private Vector<String> getAddresses(String host) {
		Vector<String> addresses = new Vector<String>();
		try {

			InetAddress[] add = InetAddress.getAllByName(host);
			for (int i = 0; i < add.length; i++) {
				String hostIPAddress = add[i].getHostAddress();
				addresses.add(hostIPAddress);

			}
		} catch (UnknownHostException e) {
			// The exception is only logged, and the returned list stays empty.
			Logger.d("get next DNS IP " + e);
		}
		return addresses;
	}
}
