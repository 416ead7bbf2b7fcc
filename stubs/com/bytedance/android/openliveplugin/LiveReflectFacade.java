/*
 * Stand-in for the live-streaming SDK's plugin loader, which no registry serves. The real one loads
 * the live plugin and starts it; this one loads nothing and reports init as finished.
 */
package com.bytedance.android.openliveplugin;

import android.app.Application;

import com.bytedance.android.live.base.api.ILiveHostContextParam;
import com.bytedance.android.live.base.api.ILiveInitCallback;

public final class LiveReflectFacade {
    public static void initLiveInPlugin(Application context, String appId, ILiveHostContextParam.Builder builder,
                                        boolean runInLiveProcess, ILiveInitCallback callback) {
        callback.onLiveInitFinish();
    }
}
