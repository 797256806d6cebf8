// Stand-in for androidx.media3 (no registry here serves it): the player and its builder.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /**
         * Unlike Media3, only buildAudioSink is called, with both flags false, and a media source
         * factory that is never set stays null instead of defaulting.
         */
        public ExoPlayer build() {
            DefaultRenderersFactory renderers = renderersFactory instanceof DefaultRenderersFactory
                    ? (DefaultRenderersFactory) renderersFactory : new DefaultRenderersFactory(context);
            return new StandInPlayer(context, mediaSourceFactory,
                    renderers.buildAudioSink(context, false, false));
        }
    }

    int getAudioSessionId();

    /** The format of the video being rendered, or null. */
    Format getVideoFormat();
}
