package ag.shape.groupvox.base.gate_service.net;

import ag.shape.groupvox.base.utils.Logger;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is used to send requests
 */
public class PosterQueue implements Runnable {

	// send queues
	private final ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<Request>();

	// thread control
	private Thread thread;
	/**
	 * Set by stop(); it is checked after every wait so the thread can
	 * leave while holding the lock.
	 */
	private volatile boolean aborting = false;

	private Poster poster;

	/** Constructor */
	public PosterQueue(Poster poster) {
		this.poster = poster;
	}

	/** Starts the queue thread */
	public void startThread() {
		thread = new Thread(this, "PosterQ");
		thread.start();
	}

	/** Adds a message to the send queue */
    public void sendRequest(Request request) {
		if (request != null){
			requestQueue.add(request);
			// The notify is needed because the thread may be sleeping for up to the full
			// keep-alive timeout.
			wakeUpPosterQueue();
		} else
			Logger.w("PosterQueue.sendRequest() called with NULL request, ignoring");
	}

	/** @return true if queue is empty (all messages sent to connection) */
	public boolean isEmpty() {
		return requestQueue.isEmpty();
	}

	/**
	 * Run method for queue thread
	 */
	public void run() {
		// Idle time before a keep-alive request is queued while connected.
		final int WAKEUP_TIMEOUT = 150000; // 2.5 minutes
        long lastSendCommand = System.currentTimeMillis();

		Logger.v("Starting Poster Queue Writing Thread...");
		while(!aborting) {
			try {
				Request r = null;
				synchronized (this) { // <-------- SEND QUEUE SYNCHRONIZATION ON

					// wait until send queue is not empty or thread aborted
					// if connected and nothing to send then queue an empty request to keep the connection alive
					if(!(poster.connected && !requestQueue.isEmpty())) {


						if(aborting)
							break;
						while (true) {
							// The sleep runs until the keep-alive is due. For example, 60000 ms
							// after the last send it sleeps 90000 ms. Before the first send
							// lastSendCommand holds the time the thread started. A result of zero
							// or less is replaced by a full 150000 ms.
							long timeToSleep =  WAKEUP_TIMEOUT-(System.currentTimeMillis()-lastSendCommand);
							if(timeToSleep<=0)
							{
								timeToSleep = WAKEUP_TIMEOUT;
							}

							wait(  timeToSleep  );

							if (aborting ) {
								break;
							} else if(poster.connected) {
								if(requestQueue.isEmpty()) {
									long curr = System.currentTimeMillis();
									if(curr-lastSendCommand >= WAKEUP_TIMEOUT)
									{
										// Request turns this empty text into a no-op command, so
										// it serves as the keep-alive.
										String cmd = "";
										r = new Request(RequestType.STANDARD, cmd);
										requestQueue.add(r);
									}
								}
							}

							if(!aborting && poster.connected && !requestQueue.isEmpty() )
								break;

						}
						if(aborting)
							break;
						if(requestQueue.isEmpty() || (!poster.connected))
							continue;

					}
				} // <---------------------------------- SEND QUEUE SYNCHRONIZATION OFF (lock this object no longer)
				
				// sending part should not be synchronized
				try {
					// Polling and sending outside the lock keep a slow doSend from blocking
					// wakeUpPosterQueue callers.
					r = requestQueue.poll();
                    //Cant send NULL request
					if(r == null)
						continue;
					poster.doSend(r);
                    lastSendCommand = System.currentTimeMillis();
				}catch (Exception e) {
                    Logger.w("SendQueue Err-7 " + (r==null?"":r.getText()));
                    // Rethrown to the outer handler. Interruptions there only restart the loop;
                    // any other error is logged and the loop goes on.
                    throw e;
                }
			} catch (InterruptedException | InterruptedIOException e) {
			    //Nothing to do here
            } catch (Exception e) {
				Logger.w("sendCommand failed, ", e);
			}
			Thread.yield();
		}
		// Requests left after the thread stops are logged and dropped, never sent.
		if(!requestQueue.isEmpty())
        {
            Logger.w("requestQueue  is not empty, but PosterQueue has been stopped");
            while (!requestQueue.isEmpty())
            {
                Logger.w("cmd in requestQueue: " + requestQueue.poll());
            }
        }
        Logger.v("PosterQueue thread has stopped");
	}

	/** Sets the queue to wake up immediately */
	public synchronized void wakeUpPosterQueue() {
		notifyAll();
	}

	/** Kill the poster queue */
	void stop() {
		// The flag, the notify and the interrupt together end a pending wait or an interruptible
		// send.
		aborting = true;
		wakeUpPosterQueue();
		if (thread!=null)
			thread.interrupt();
	}
}
