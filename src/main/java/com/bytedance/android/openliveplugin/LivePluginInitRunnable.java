/*
 * Deferred start-up of the live plugin: when run, it registers the caller's callback with
 * LivePluginHelper, optionally adds a host-init extra flag, then starts initialization through
 * LiveReflectFacade using the stored context, app ID, builder and process flag.
 */
package com.bytedance.android.openliveplugin;

import android.app.Application;

import com.bytedance.android.live.base.api.ILiveHostContextParam;
import com.bytedance.android.live.base.api.ILiveInitCallback;

import java.util.HashMap;
import java.util.Map;

class LivePluginInitRunnable implements Runnable {
    public final ILiveInitCallback liveInitCallback;
    public final ILiveHostContextParam.Builder builder;
    public final Application context;
    public final String appId;
    public final boolean runInLiveProcess;

    public LivePluginInitRunnable(ILiveInitCallback liveInitCallback,
                           ILiveHostContextParam.Builder builder,
                           Application context, String appId, boolean runInLiveProcess) {
        this.liveInitCallback = liveInitCallback;
        this.builder = builder;
        this.context = context;
        this.appId = appId;
        this.runInLiveProcess = runInLiveProcess;
    }

    @Override
    public void run() {
        // Registered before initLiveInPlugin is called, so the listener is already added when
        // initialization begins.
        LivePluginHelper.addInitListener(liveInitCallback);
        // The extra is added only when the helper reports that app logging should stop in the
        // background; otherwise the builder is passed on unchanged.
        if (LivePluginHelper.getStopAppLogOnEnterBackground()) {
            Map<String, String> extra = new HashMap<>();
            extra.put("stop_applog_on_background", "1");
            builder.addHostInitExtra(extra);
        }
        // The shared LiveInitCallback singleton is passed here, not the caller's liveInitCallback.
        LiveReflectFacade.initLiveInPlugin(context, appId, builder,
                runInLiveProcess, LivePluginHelper.LiveInitCallback.INSTANCE);

    }
}
