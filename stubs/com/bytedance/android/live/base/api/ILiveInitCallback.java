/*
 * Stand-in for the live-streaming SDK's init callback, which no registry serves.
 */
package com.bytedance.android.live.base.api;

public interface ILiveInitCallback {
    void onLiveInitFinish();
}
