/*
 * Splits gate responses into single-line commands and passes them, with error codes and redirect
 * requests, to the ICommandHandler given at construction. The connect and session-id callbacks
 * only log.
 */
package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.gate_service.net.PosterListener;
import ag.shape.groupvox.utils.Logger;

public class GateListener implements PosterListener {

	private ICommandHandler mHandler;

	public GateListener(ICommandHandler handler) {
		mHandler = handler;
	}

	@Override
	public void receiveResponse(String response) {
		// Walks the text newline by newline. For "a\nb" it sends "a" then "b". A trailing newline
		// ends the loop without an empty command, but "a\n\nb" sends an empty string between the
		// two.
		for (int i=0; i<response.length(); ) {
			String substr = null;
			int j = response.indexOf('\n',i);
			if (j < 0) {
				substr = response.substring(i);
				i = response.length();
			} else {
				substr = response.substring(i, j);
				i = j+1;
			}
			if (substr != null) {
				mHandler.onCommand(substr.trim());
			}
			Thread.yield();
		}
	}

	@Override
	public boolean handleError(String errorStr) {
		Logger.d("handleError :: " + errorStr);

		mHandler.redirect();

		return false;
	}

	@Override
	public void gateConnected() {
		Logger.d("Connected to GATE");
	}

	@Override
	public void sidReceived(String sid) {
		Logger.i("SID received callback, SID: " + sid);
	}

	@Override
	public void gateConnectionFailed(final byte errCode) {
		Logger.d("Gate Connection Failed: " + errCode);
		mHandler.onError(errCode);
	}
}
