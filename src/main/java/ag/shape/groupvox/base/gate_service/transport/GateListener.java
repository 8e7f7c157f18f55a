/*
 * Adapts the network poster's callbacks to an ICommandHandler. A response body is split into lines
 * and each trimmed line goes to onCommand. Errors trigger redirect, and connect or connect-failure
 * events are forwarded.
 */
package ag.shape.groupvox.base.gate_service.transport;

import ag.shape.groupvox.base.gate_service.net.PosterListener;
import ag.shape.groupvox.base.utils.Logger;

public class GateListener implements PosterListener {

	private ICommandHandler mHandler;
    public GateListener(ICommandHandler handler) {
        mHandler = handler;
    }
	
	@Override
	public void receiveResponse(String str) {
        String gateMsg;
        int farEnough = 0;
        // each line of the response is a separate gate command
        while (farEnough < str.length()) {
            int comma = str.indexOf('\n', farEnough);
            if (comma < 0) {
                gateMsg = str.substring(farEnough);
                farEnough = str.length();
            } else {
                gateMsg = str.substring(farEnough, comma);
                farEnough = comma + 1;
            }
            if(gateMsg != null) {
                mHandler.onCommand(gateMsg.trim());
			}
            Thread.yield();
        }
	}

	@Override
	public boolean handleError(String str) {
		Logger.d("handleError: " + str);
		// Always returns false, after asking the handler to redirect.
		boolean stopExchange = false;
		mHandler.redirect();
		return stopExchange;
	}

	@Override
	public void gateConnected() {
		Logger.d("Connected to GATE");
        mHandler.onConnected();
	}

	@Override
	public void sidReceived(String sid) {
        Logger.i("SID received callback, SID: " + sid);
	}

	@Override
	public void gateConnectionFailed(byte errorCode) {
		Logger.d("Gate Connection Failed: " + errorCode);
        mHandler.onError(errorCode);
	}

}
