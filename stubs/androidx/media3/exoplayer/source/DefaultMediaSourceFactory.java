// Stand-in for androidx.media3 (no registry here serves it): media sources that read through
// the given data source factory.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {

    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSource createMediaSource(final MediaItem mediaItem) {
        // The data source is made when loading starts, so it carries the factory's settings then.
        return () -> {
            DataSource source = dataSourceFactory.createDataSource();
            try {
                source.open(new DataSpec(mediaItem.localConfiguration.uri));
            } finally {
                source.close();
            }
        };
    }
}
