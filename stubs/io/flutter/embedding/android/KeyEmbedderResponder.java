/*
 * Stand-in for the Flutter engine's key responder (the engine is the game's host, not part of this
 * project). b is the point where the engine would send a synthesized key event for the pair; here
 * nothing receives it.
 */
package io.flutter.embedding.android;

import android.view.KeyEvent;

public final class KeyEmbedderResponder {
    public static void b(KeyEmbedderResponder responder, KeyboardMap.KeyPair pair, long timestamp, KeyEvent event) {
    }
}
