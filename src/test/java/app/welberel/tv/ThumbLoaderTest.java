/*
 * Tests ThumbLoader against a local MediaServer that serves in-memory BIF index files and PNG
 * frames. The first test waits until the loader has read the frame table, then checks how times
 * snap to frames, that frames come from byte ranges of the index, and that the given headers reach
 * the server. The second serves the index from a server built with false and checks that frames
 * then come one by one from per-time paths on ThumbLoader.GRID_MS.
 */
package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric really encode and decode PNGs, so the bitmap widths the
 * asserts read are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbLoaderTest {
    /**
     * The index path for part 7, the part id both loaders are given.
     */
    private static final String INDEX = "/library/parts/7/indexes/sd";

    @Test
    public void bifIndexIsReadWithRangesAndFramesSnapToTheStartOfTheirRun() throws Exception {
        // Five entries 2 s apart; equal byte widths make runs A A | B B | C, median run 2.
        byte[] a = png(32, Color.RED), b = png(48, Color.GREEN), c = png(64, Color.BLUE);
        MediaServer server = new MediaServer(true);
        server.files.put(INDEX, bif(2000, a, a, b, b, c));
        int[] loaded = {0};
        ThumbLoader loader = new ThumbLoader(server.url("/"), 7, Collections.singletonMap("X-Token", "t"),
                () -> loaded[0]++);
        try {
            // A median run of 2 entries at 2000 ms each gives the 4000 ms interval.
            Page.await(() -> loader.frameIntervalMs() == 4000);
            assertEquals(0, loader.snap(2500));
            assertEquals(4000, loader.snap(5000));
            // 6100 lies nearest the 6000 entry, inside run B that starts at 4000; 7900 lies
            // nearest 8000, which starts run C.
            assertEquals(4000, loader.snap(6100));
            assertEquals(8000, loader.snap(7900));

            // The request is repeated on each poll until the 6000 frame has been decoded.
            Page.await(() -> {
                loader.request(6000);
                return loader.get(6000) != null;
            });
            // 4000 and 6000 share run B's frame, which is 48 wide.
            assertEquals(48, loader.get(4000).getWidth());
            Page.await(() -> loaded[0] == 1);
            // Only run B has been fetched, so 9000 finds a frame with the wider second argument
            // but not with the narrower one.
            assertNull(loader.nearest(9000, 1000));
            assertNotNull(loader.nearest(9000, 4000));
            // Frames were cut from the index by range, not fetched from per-time paths.
            assertFalse(server.paths.contains(INDEX + "/4000"));
            assertEquals("t", server.headers.get(server.headers.size() - 1).get("x-token"));
            assertTrue(server.headers.get(server.headers.size() - 1).get("range").startsWith("bytes="));
        } finally {
            loader.shutdown();
            server.stop();
        }
    }

    @Test
    public void refusedRangesFallBackToPerFrameFetchesOnTheGrid() throws Exception {
        MediaServer server = new MediaServer(false);
        server.files.put(INDEX, bif(2000, png(32, Color.RED), png(48, Color.GREEN)));
        // Without ranges, only this per-time frame at 10000 is served.
        server.files.put(INDEX + "/10000", png(40, Color.WHITE));
        ThumbLoader loader = new ThumbLoader(server.url("/"), 7, null, null);
        try {
            // Both 12000 and 11000 must map to the served 10000 frame on the grid.
            Page.await(() -> {
                loader.request(12000);
                return loader.get(11000) != null;
            });
            Bitmap shown = loader.get(10000);
            assertEquals(40, shown.getWidth());
            assertEquals(ThumbLoader.GRID_MS, loader.frameIntervalMs());
            // A bitmap already handed out stays usable after shutdown; the finally block then
            // calls shutdown a second time.
            loader.shutdown();
            assertFalse(shown.isRecycled());
        } finally {
            loader.shutdown();
            server.stop();
        }
    }

    /**
     * Height is width * 9 / 16, e.g. 32 gives 18; each frame's width tells which frame was
     * decoded.
     */
    private static byte[] png(int width, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, width * 9 / 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A BIF file: header, frame table (time units, then byte offsets) and the frames. */
    private static byte[] bif(int msPerUnit, byte[]... frames) {
        // A 64-byte header, then 8 bytes per table entry plus one end entry; five frames give 112.
        int offset = 64 + 8 * (frames.length + 1);
        int size = offset;
        for (byte[] frame : frames) size += frame.length;
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[] {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
        // Frame count at byte 12, milliseconds per time unit at byte 16, table from byte 64.
        out.putInt(12, frames.length).putInt(16, msPerUnit).position(64);
        for (int i = 0; i < frames.length; i++) {
            out.putInt(i).putInt(offset);
            offset += frames[i].length;
        }
        // The end entry holds the offset past the last frame, so each frame's length is the next
        // offset minus its own.
        out.putInt(-1).putInt(offset);
        for (byte[] frame : frames) out.put(frame);
        return out.array();
    }
}
