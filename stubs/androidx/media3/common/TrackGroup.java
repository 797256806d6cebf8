// Stand-in for androidx.media3 (no registry here serves it): identifies a group of tracks that
// a selection override names.
package androidx.media3.common;

public final class TrackGroup {
}
