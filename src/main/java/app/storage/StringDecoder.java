/*
 * Stand-in for the app's own string decoder, which is not part of this project. It decodes
 * nothing: each string comes back as it was given.
 */
package app.storage;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
