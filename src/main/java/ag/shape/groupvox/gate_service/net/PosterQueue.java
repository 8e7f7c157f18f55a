package ag.shape.groupvox.gate_service.net;

import ag.shape.groupvox.utils.Logger;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writer thread: sends queued requests in order while the Poster is connected, and adds a
 * keepalive after 150 s without a send.
 */
public class PosterQueue implements Runnable {

    private Thread thread;

    private final ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<Request>();

    volatile private boolean aborting = false;

    private Poster poster = null;

    public PosterQueue(Poster poster) {
        this.poster = poster;
    }

    public void startThread() {
        thread = new Thread(this, "PosterQ");
        thread.start();
    }

    public void sendRequest(Request request) {
        if (request != null) {
            requestQueue.add(request);
            wakeUpPosterQueue();
        } else {
            Logger.w("PosterQueue.sendRequest() called with NULL request, ignoring");
        }
    }

    public boolean isEmpty() {
        return requestQueue.isEmpty();
    }

    @Override
    public void run() {
        long lastSendCommand = System.currentTimeMillis(); //last time - the time when we send command to gate
        // do check and processing
        Logger.v("Starting Poster Queue Writing Thread...");
        while (!aborting) {
            try {
                Request r = null;
                synchronized (this) {
                    // wait while not connected or nothing to send
                    if (!poster.connected || requestQueue.isEmpty()) {
                        // Checked under the lock before waiting, so a stop() that has already
                        // notified cannot leave this thread waiting.
                        if (aborting) {
                            break;
                        }
                        while (true) {
                            // Waits until 150 s after the last send, e.g. a send 100 s ago gives
                            // 50 s. Before the first send lastSendCommand holds the time the
                            // thread started.
                            long timeToWait = Poller.DEFAULT_PASSIVE_POLLING - (System.currentTimeMillis() - lastSendCommand);
                            if (timeToWait <= 0) {
                                timeToWait = Poller.DEFAULT_PASSIVE_POLLING;
                            }
                            wait(timeToWait); //We are waiting for arrival of new commands or 2.5 minutes
                            if (aborting || !poster.connected || !requestQueue.isEmpty()) {
                                break;
                            }
                            long curr = System.currentTimeMillis();
                            if (curr - lastSendCommand < Poller.DEFAULT_PASSIVE_POLLING) {
                                continue; //on the contrary, if it hasn't 2.5 minutes - to sleep further
                            }
                            //If more than 2.5 minutes we send the command.
                            String cmd = "";
                            // Empty text becomes "Nop back(true)" in Request.
                            r = new Request(RequestType.STANDARD, cmd);
                            requestQueue.add(r);
                            break;
                        }
                        if (aborting) {
                            break;
                        }
                        if (requestQueue.isEmpty() || !poster.connected) {
                            continue;
                        }
                    }
                }//end of check

                //command is already in the queue. Poll and send.
                try {
                    // Polled outside the lock; the queue is concurrent, so producers never block
                    // on this thread.
                    r = requestQueue.poll();
                    if (r == null) {
                        continue;
                    }
                    poster.doSend(r);
                    // The keepalive timer counts only from the last successful write.
                    lastSendCommand = System.currentTimeMillis();
                } catch (Exception e) {
                    Logger.w("SendQueue Err-7 " + ((r == null) ? "" : r.getText()));
                    throw e;
                }
                // process write error
            } catch (InterruptedException | InterruptedIOException e) {
            } catch (Exception e) {
                Logger.w("sendCommand failed, ", e);
                // A failed send drops that request; the thread goes on and sends again once the
                // poster is connected.
            }

            Thread.yield();
        }
        // Leftover requests are logged, not sent.
        if (!requestQueue.isEmpty()) {
            Logger.w("requestQueue  is not empty, but PosterQueue has been stopped");
            while (!requestQueue.isEmpty()) {
                Logger.w("cmd in requestQueue: " + requestQueue.poll());
            }
        }
        Logger.v("PosterQueue thread has stopped");
    }

    public synchronized void wakeUpPosterQueue() {
        notifyAll();
    }

    /**
     * The flag is set before notifying so the woken thread sees it.
     */
    void stop() {
        aborting = true;
        wakeUpPosterQueue();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
