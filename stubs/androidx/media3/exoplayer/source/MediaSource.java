// Stand-in for androidx.media3 (no registry here serves it): a source of media for the player.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public interface MediaSource {

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    /** Stand-in only: opens the media as a loader would and closes it again, throwing when the
     *  media cannot be had. The stand-in player calls it when it prepares. */
    void load() throws IOException;
}
