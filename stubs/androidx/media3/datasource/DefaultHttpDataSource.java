// Stand-in for androidx.media3 (no registry here serves it): an HTTP data source that sends the
// factory's request headers and fails on anything but a 2xx answer.
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clear();
            this.defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(new HashMap<>(defaultRequestProperties));
        }
    }

    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;

    private DefaultHttpDataSource(Map<String, String> requestProperties) {
        this.requestProperties = requestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        for (Map.Entry<String, String> header : requestProperties.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int code = connection.getResponseCode();
        // Any non-2xx code throws a plain IOException, while Media3 throws its
        // InvalidResponseCodeException, so callers cannot read the response code or body from the
        // exception.
        if (code / 100 != 2) {
            throw new IOException("Response code: " + code);
        }
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
