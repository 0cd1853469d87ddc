// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
