// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy policy) { return this; }
}
