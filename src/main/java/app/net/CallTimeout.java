/*
 * Links an okio AsyncTimeout to a call: when the watchdog fires timedOut, it cancels the held
 * call.
 */
package app.net;

import okio.AsyncTimeout;

/**
 * AsyncTimeout subclass that cancels a CancelableCall when the timeout fires.
 */
public final class CallTimeout extends AsyncTimeout {
    public final CancelableCall call;

    public CallTimeout(CancelableCall call) {
        super();
        this.call = call;
    }

    @Override
    public final void timedOut() {
        call.cancel();
    }
}
