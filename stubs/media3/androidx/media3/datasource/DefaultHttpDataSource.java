// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        /** Reads the whole resource at uri; HTTP status 400 or more is an IOException. */
        public String load(Uri uri) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(connectTimeoutMs); conn.setReadTimeout(readTimeoutMs);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode() + " " + uri);
            try (InputStream in = conn.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
        }
    }
}
