/*
 * Checks that LivePluginInitRunnable puts the stop-on-background extra into the host parameters
 * only when LivePluginHelper's static flag is set, and that it calls the init callback exactly
 * once either way. The flag is static, so resetFlag clears it after every test.
 */
package com.bytedance.android.openliveplugin

import com.bytedance.android.live.base.api.ILiveHostContextParam
import com.bytedance.android.live.base.api.ILiveInitCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LivePluginInitRunnableTest {
    @After
    fun resetFlag() {
        LivePluginHelper.stopAppLogOnEnterBackground = false
    }

    /**
     * Sets the flag, runs the runnable synchronously and returns the builder's extra map together
     * with how often the callback ran.
     */
    private fun start(stopAppLog: Boolean): Pair<Map<String, String>, Int> {
        LivePluginHelper.stopAppLogOnEnterBackground = stopAppLog
        var finished = 0
        val builder = ILiveHostContextParam.Builder()
        val callback = ILiveInitCallback { finished++ }
        LivePluginInitRunnable(callback, builder, RuntimeEnvironment.getApplication(), "app", false).run()
        return builder.hostInitExtra to finished
    }

    @Test
    fun addsTheExtraOnlyWhenAskedAndFinishesInit() {
        assertEquals(mapOf("stop_applog_on_background" to "1") to 1, start(true))
        // With the flag off, no entry is written at all, not even one with the value "0".
        assertEquals(emptyMap<String, String>() to 1, start(false))
    }
}
