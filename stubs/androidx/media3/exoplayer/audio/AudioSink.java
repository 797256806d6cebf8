// Stand-in for androidx.media3 (no registry here serves it): the sink that a renderers factory
// builds for the player's audio.
package androidx.media3.exoplayer.audio;

public interface AudioSink {
}
