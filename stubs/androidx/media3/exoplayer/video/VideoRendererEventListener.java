/*
 * Stand-in for the media player's video renderer listener (androidx.media3, not served by the
 * registries here). Its dispatcher hands a rendered first frame on to the listener it holds.
 */
package androidx.media3.exoplayer.video;

public interface VideoRendererEventListener {
    void onRenderedFirstFrame(Object output, long renderTimeMs);

    final class EventDispatcher {
        public final VideoRendererEventListener listener;

        public EventDispatcher(VideoRendererEventListener listener) {
            this.listener = listener;
        }

        public static void j(EventDispatcher dispatcher, Object output, long renderTimeMs) {
            dispatcher.listener.onRenderedFirstFrame(output, renderTimeMs);
        }
    }
}
