/*
 * Stand-in for the live-streaming SDK's host parameters, which no registry serves: the builder
 * gathers the host's init extras.
 */
package com.bytedance.android.live.base.api;

import java.util.HashMap;
import java.util.Map;

public interface ILiveHostContextParam {
    final class Builder {
        public final Map<String, String> hostInitExtra = new HashMap<>();

        public Builder addHostInitExtra(Map<String, String> extra) {
            hostInitExtra.putAll(extra);
            return this;
        }
    }
}
