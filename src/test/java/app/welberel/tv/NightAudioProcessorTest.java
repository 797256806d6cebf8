/*
 * Feeds one second of a generated 1 kHz tone through a NightAudioProcessor and checks the output
 * peak and the Levels reported by poll. configured sets up 16-bit stereo at 48 kHz and flushes
 * before any queueInput. process returns whatever getOutput gives after one queued buffer.
 */
package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** 16-bit stereo PCM at 48 kHz through the processor, as the player's audio sink feeds it. */
public class NightAudioProcessorTest {
    /**
     * One second at 48 kHz; each frame is two 16-bit samples, 4 bytes.
     */
    private static final int FRAMES = 48000;

    @Test
    public void audioPassesUnchangedWhileNightModeIsOff() {
        NightAudioProcessor night = configured();
        ByteBuffer in = sine(0.99);
        // Duplicates share content but not position, so the comparison is not upset when the
        // processor consumes its input.
        assertEquals(in.duplicate(), process(night, in.duplicate()));
    }

    @Test
    public void loudPeaksAreBroughtUnderTheCeiling() {
        NightAudioProcessor night = configured();
        night.setNightEnabled(true);
        ByteBuffer out = process(night, sine(0.99));
        // For a 0.99 tone the input peaks near 32439, and the output must stay at or below 0.8913
        // × 32767 + 1 ≈ 29206.
        assertTrue(peak(out) <= 0.8913 * 32767 + 1);
        NightAudioProcessor.Levels levels = night.poll();
        assertTrue(levels.outPeak < levels.inPeak - 0.9);
        assertTrue(levels.gainReductionDb > 1);
        // frames counts all 48000 frames of the single buffer.
        assertEquals(FRAMES, levels.frames);
    }

    @Test
    public void silenceStaysBelowTheGateAndIsNotLevelledUp() {
        NightAudioProcessor night = configured();
        night.setTuning(new NightAudioProcessor.Tuning(
                true, -26f, 8f, 12f, -6f, 1.5f, 30f, 0.005f, 0.25f, 0f, 0f, -1f));
        night.setNightEnabled(true);
        // Amplitude 0.0005 peaks at about 16. The output may differ by at most one step, and the
        // leveler must add no gain.
        ByteBuffer in = sine(0.0005);
        int before = peak(in.duplicate());
        assertTrue(Math.abs(peak(process(night, in)) - before) <= 1);
        assertEquals(0, night.poll().levelerGainDb, 1e-6);
    }

    @Test
    public void onlySixteenBitPcmIsTaken() {
        NightAudioProcessor night = new NightAudioProcessor();
        night.configure(new AudioFormat(48000, 2, C.ENCODING_AC3));
        assertFalse(night.isActive());
    }

    private static NightAudioProcessor configured() {
        NightAudioProcessor night = new NightAudioProcessor();
        night.configure(new AudioFormat(48000, 2, C.ENCODING_PCM_16BIT));
        night.flush();
        assertTrue(night.isActive());
        return night;
    }

    private static ByteBuffer process(NightAudioProcessor night, ByteBuffer in) {
        night.queueInput(in);
        return night.getOutput();
    }

    /** One second of a 1 kHz tone at that amplitude on both channels. */
    private static ByteBuffer sine(double amplitude) {
        ByteBuffer pcm = ByteBuffer.allocateDirect(FRAMES * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < FRAMES; i++) {
            // The same sample goes to left and right, written in native byte order.
            short s = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
            pcm.putShort(s).putShort(s);
        }
        pcm.flip();
        return pcm;
    }

    private static int peak(ByteBuffer pcm) {
        int peak = 0;
        // Sets native order so the shorts read back as sine wrote them.
        pcm.order(ByteOrder.nativeOrder());
        while (pcm.hasRemaining()) peak = Math.max(peak, Math.abs(pcm.getShort()));
        return peak;
    }
}
