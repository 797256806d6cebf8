// Stand-in for androidx.media3 (no registry here serves it): what builds the player's renderers.
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
