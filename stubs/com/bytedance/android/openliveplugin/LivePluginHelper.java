/*
 * Stand-in for the live-streaming SDK's plugin helper, which no registry serves. It keeps the
 * host's init listeners and its setting to stop app logging in the background; LiveInitCallback
 * passes the end of init on to every listener.
 */
package com.bytedance.android.openliveplugin;

import com.bytedance.android.live.base.api.ILiveInitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LivePluginHelper {
    public static volatile boolean stopAppLogOnEnterBackground;
    private static final List<ILiveInitCallback> listeners = new CopyOnWriteArrayList<>();

    public static void addInitListener(ILiveInitCallback callback) {
        listeners.add(callback);
    }

    public static boolean getStopAppLogOnEnterBackground() {
        return stopAppLogOnEnterBackground;
    }

    public static final class LiveInitCallback implements ILiveInitCallback {
        public static final LiveInitCallback INSTANCE = new LiveInitCallback();

        @Override
        public void onLiveInitFinish() {
            for (ILiveInitCallback listener : listeners) listener.onLiveInitFinish();
        }
    }
}
