/*
 * Stand-in for the Flutter engine's keyboard map (the engine is the game's host, not part of this
 * project): a key pair ties an Android scan code to a logical key.
 */
package io.flutter.embedding.android;

public final class KeyboardMap {
    public static final class KeyPair {
        public final long physicalKey;
        public final long logicalKey;

        public KeyPair(long physicalKey, long logicalKey) {
            this.physicalKey = physicalKey;
            this.logicalKey = logicalKey;
        }
    }
}
