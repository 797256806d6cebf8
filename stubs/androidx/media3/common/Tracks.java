// Stand-in for androidx.media3 (no registry here serves it): the tracks of the current media,
// in groups. The stand-in player decodes nothing, so its tracks are always empty.
package androidx.media3.common;

import java.util.List;

public final class Tracks {

    public static final class Group {
        public final int length;
        private final int type;
        private final TrackGroup mediaTrackGroup;
        private final Format[] formats;
        private final boolean[] trackSelected;

        private Group(int type, TrackGroup mediaTrackGroup, Format[] formats, boolean[] trackSelected) {
            this.length = formats.length;
            this.type = type;
            this.mediaTrackGroup = mediaTrackGroup;
            this.formats = formats;
            this.trackSelected = trackSelected;
        }

        public int getType() {
            return type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int trackIndex) {
            return formats[trackIndex];
        }

        public boolean isTrackSelected(int trackIndex) {
            return trackSelected[trackIndex];
        }
    }

    private final List<Group> groups;

    private Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
