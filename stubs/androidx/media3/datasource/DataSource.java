// Stand-in for androidx.media3 (no registry here serves it): a readable media resource.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the resource; returns its length in bytes, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;
}
