/*
 * Processes 16-bit PCM audio for night listening. Each buffer is split into blocks of up to 128
 * frames, and a filtered loudness estimate drives a slowly moving leveler gain. Each frame then
 * gets an optional voice boost, a smoothed soft-knee compressor with make-up lift, a fast limiter
 * toward the ceiling and a hard clip. Settings arrive from other threads through the volatile
 * enabled flag and the immutable Tuning object, which are read once per buffer. Meter totals are
 * gathered under meterLock and drained by poll.
 */
package app.welberel.tv;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class NightAudioProcessor extends BaseAudioProcessor {

  /**
   * Immutable settings whose constructor clamps every value into a fixed range, so processing
   * never sees, for example, a ratio below 1 or an attack shorter than half a millisecond.
   */
  static final class Tuning {
    final boolean levelerOn;
    final float levelerTargetDb, levelerMaxBoostDb, levelerMaxCutDb;
    final float thresholdDb, ratio, kneeDb, attackS, releaseS;
    final float voiceDb, liftDb, ceilingDb;

    Tuning(boolean levelerOn, float levelerTargetDb, float levelerMaxBoostDb,
           float levelerMaxCutDb, float thresholdDb, float ratio, float kneeDb,
           float attackS, float releaseS, float voiceDb, float liftDb, float ceilingDb) {
      this.levelerOn = levelerOn;
      this.levelerTargetDb = clamp(levelerTargetDb, -60, 0);
      this.levelerMaxBoostDb = clamp(levelerMaxBoostDb, 0, 24);
      this.levelerMaxCutDb = clamp(levelerMaxCutDb, 0, 30);
      this.thresholdDb = clamp(thresholdDb, -60, 0);
      this.ratio = clamp(ratio, 1, 20);
      this.kneeDb = clamp(kneeDb, 0, 40);
      this.attackS = clamp(attackS, 0.0005f, 0.2f);
      this.releaseS = clamp(releaseS, 0.02f, 2.0f);
      this.voiceDb = clamp(voiceDb, 0, 12);
      this.liftDb = clamp(liftDb, 0, 18);
      this.ceilingDb = clamp(ceilingDb, -40, 0);
    }

    /**
     * NaN maps to the lower bound; other values are pinned, so a ratio of 0.5 becomes 1 and a
     * ratio of 40 becomes 20.
     */
    private static float clamp(float v, float lo, float hi) {
      if (Float.isNaN(v)) return lo;
      if (v < lo) {
        v = lo;
      } else if (v > hi) {
        v = hi;
      }
      return v;
    }
  }

  /**
   * Leveler off, threshold -6 dB, ratio 1.5, 30 dB knee, 5 ms attack, 250 ms release, no voice
   * boost or lift, ceiling -1 dB.
   */
  private static final Tuning DEFAULT_TUNING = new Tuning(
      false, -26f, 8f, 12f, -6f, 1.5f, 30f, 0.005f, 0.25f, 0f, 0f, -1f);

  private static final int BLOCK_FRAMES = 128;
  /**
   * Blocks measured below this loudness keep the leveler aiming at its current gain instead of
   * boosting quiet passages.
   */
  private static final float SILENCE_GATE_DB = -55f;

  private volatile Tuning tuning = DEFAULT_TUNING;
  private volatile boolean enabled;

  private float[] scratch = new float[0];

  /**
   * For each channel, two filter states of four values each: the previous two inputs, then the
   * previous two outputs.
   */
  private float[][][] kState = new float[0][][];
  private double[] shelfB = new double[3];
  private double[] shelfA = new double[2];
  private double[] hpB = new double[3];
  private double[] hpA = new double[2];

  private static final int WIN_BLOCKS_MAX = 256;
  /**
   * Ring of per-block energies; only the first winSize slots are used.
   */
  private final double[] win = new double[WIN_BLOCKS_MAX];
  private int winSize = 150;
  private int winIdx, winFill;
  private float levGainDb;
  /**
   * Current gain reductions in dB, zero or negative, smoothed once per frame.
   */
  private float compGrDb, limGrDb;
  private float compAttackCoeff, compReleaseCoeff;
  private float limAttackCoeff, limReleaseCoeff;

  static final class Levels {
    double inRms = -120, inPeak = -120, outRms = -120, outPeak = -120;
    double gainReductionDb;
    double levelerGainDb;
    long frames;

  }

  private final Object meterLock = new Object();
  private double mInSumSq, mOutSumSq, mInPeak, mOutPeak;
  private long mFrames;
  private double mGrDb, mLevGainDb;

  /**
   * Converts the totals gathered since the last call to dB and clears them, so each call covers
   * only the audio processed in between. RMS averages over frames times channels. The small
   * offsets keep the logarithm finite; with no frames the fields keep their -120 defaults.
   */
  Levels poll() {
    Levels r = new Levels();
    synchronized (meterLock) {
      if (mFrames > 0) {
        double n = (double) mFrames * Math.max(1, channels);
        r.inRms = 10 * Math.log10(mInSumSq / n + 1e-12);
        r.outRms = 10 * Math.log10(mOutSumSq / n + 1e-12);
        r.inPeak = 20 * Math.log10(mInPeak + 1e-7);
        r.outPeak = 20 * Math.log10(mOutPeak + 1e-7);
      }
      // The gain values are the latest snapshot rather than averages, and they are not cleared.
      r.gainReductionDb = mGrDb;
      r.levelerGainDb = mLevGainDb;
      r.frames = mFrames;
      mInSumSq = mOutSumSq = mInPeak = mOutPeak = 0;
      mFrames = 0;
    }
    return r;
  }

  private int channels = 0;
  private int sampleRate = 0;
  private int coeffsForRate = -1;
  private Tuning coeffTuning = null;

  @Override
  protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
        || inputAudioFormat.channelCount <= 0
        || inputAudioFormat.sampleRate <= 0) {
      return AudioFormat.NOT_SET;
    }
    return inputAudioFormat;
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int remaining = inputBuffer.remaining();
    if (remaining == 0) return;
    // The output is the same size as the input because every sample is rewritten in place.
    ByteBuffer out = replaceOutputBuffer(remaining);
    try {
      process(inputBuffer, out);
    } catch (Throwable t) {
      while (inputBuffer.hasRemaining() && out.hasRemaining()) out.put(inputBuffer.get());
    }
    ((Buffer) out).flip();
  }

  @Override
  protected void onFlush() {
    resetDspState();
  }

  @Override
  protected void onReset() {
    // Also forgets the format and caches, so the next buffer rebuilds coefficients and state.
    resetDspState();
    channels = 0;
    sampleRate = 0;
    coeffsForRate = -1;
    coeffTuning = null;
  }

  private void resetDspState() {
    for (float[][] ch : kState) {

      if (ch != null) for (float[] state : ch) Arrays.fill(state, 0f);
    }
    Arrays.fill(win, 0);
    winIdx = winFill = 0;
    levGainDb = 0f;
    compGrDb = limGrDb = 0f;
  }

  private void process(ByteBuffer in, ByteBuffer out) {
    final int ch = inputAudioFormat.channelCount;
    final int sr = inputAudioFormat.sampleRate;
    // A new channel count or rate rebuilds the filters, grows the per-channel state and sizes the
    // loudness window to about 0.4 s of blocks. At 48 kHz that is 48000 × 0.4 / 128 = 150 blocks;
    // at 96 kHz, 300 is capped to 256, and the window is never smaller than 8.
    if (ch != channels || sr != sampleRate) {
      channels = ch;
      sampleRate = sr;
      coeffTuning = null;
      ensureCoeffs();
      ensureChannelState();
      winSize = Math.max(8, Math.min(WIN_BLOCKS_MAX,
          Math.round(sr * 0.4f / BLOCK_FRAMES)));
      winIdx = winFill = 0;
    }
    in.order(ByteOrder.nativeOrder());

    // The flag and tuning are read once, so the whole buffer uses one consistent setting.
    final boolean on = enabled;
    final Tuning t = tuning;
    // Tuning is immutable, so a new reference, or a new rate (which clears coeffTuning above),
    // is the signal that the time constants must be recomputed.
    if (t != coeffTuning) {
      coeffTuning = t;
      // One-pole smoothing factors: with a 5 ms attack at 48 kHz, exp(-1/240) ≈ 0.9958, so each
      // frame moves about 0.4% of the way to the target. The limiter uses a fixed 1 ms attack and
      // 80 ms release.
      compAttackCoeff = (float) Math.exp(-1.0 / (t.attackS * sr));
      compReleaseCoeff = (float) Math.exp(-1.0 / (t.releaseS * sr));
      limAttackCoeff = (float) Math.exp(-1.0 / (0.001 * sr));
      limReleaseCoeff = (float) Math.exp(-1.0 / (0.08 * sr));
    }
    // When disabled, audio passes through untouched. Smoothing state is zeroed so re-enabling
    // starts without reduction, and the meter gains read zero.
    if (!on) {

      levGainDb = 0f;
      compGrDb = limGrDb = 0f;
      out.put(in);
      synchronized (meterLock) {
        mGrDb = 0;
        mLevGainDb = 0;
      }
      return;
    }

    final float liftLin = (float) Math.pow(10, t.liftDb / 20.0);
    final float ceilLin = (float) Math.pow(10, t.ceilingDb / 20.0);
    final float voiceLin = (float) Math.pow(10, t.voiceDb / 20.0);
    final boolean voicePath = t.voiceDb > 0f;
    final float thr = t.thresholdDb, ratio = t.ratio, knee = t.kneeDb;

    // Counts whole frames only; a trailing partial frame is copied raw after the loop.
    final int totalFrames = in.remaining() / (ch * 2);
    float[] scratch = this.scratch;
    double inSumSq = 0, outSumSq = 0, inPk = 0, outPk = 0;
    int f = 0;
    while (f < totalFrames) {
      final int fb = Math.min(BLOCK_FRAMES, totalFrames - f);
      final int nBlock = fb * ch;
      // The scratch buffer only grows, so later buffers reuse it.
      if (scratch.length < nBlock) scratch = this.scratch = new float[nBlock];
      for (int i = 0; i < nBlock; i++) {
        float x = in.getShort() * (1.0f / 32768.0f);
        scratch[i] = x;
        float a = x < 0 ? -x : x;
        if (a > inPk) inPk = a;
        inSumSq += (double) x * x;
      }

      float prevLev = levGainDb;
      float measInDb = measureLoudness(scratch, fb, ch);
      float measOutDb;
      // Works out the leveler's target gain. When the leveler is off the target is 0 dB; otherwise
      // it is the target loudness minus the measured loudness, clamped. For a target of -26 and a
      // measurement of -40, the wanted +14 dB is cut to the default 8 dB maximum boost.
      if (!t.levelerOn) {
        measOutDb = 0f;
      } else if (measInDb > SILENCE_GATE_DB) {
        measOutDb = t.levelerTargetDb - measInDb;
        if (measOutDb > t.levelerMaxBoostDb) measOutDb = t.levelerMaxBoostDb;
        if (measOutDb < -t.levelerMaxCutDb) measOutDb = -t.levelerMaxCutDb;
      } else {
        measOutDb = levGainDb;
      }
      float dt = fb / (float) sr;
      // Gain falls with a 0.08 s time constant and rises with 0.9 s; when the leveler is off it
      // returns to 0 dB over 0.05 s. For a 128-frame block at 48 kHz, a rise closes about 0.3% of
      // the gap.
      float tau = !t.levelerOn ? 0.05f : (measOutDb < levGainDb ? 0.08f : 0.9f);
      float aLev = 1f - (float) Math.exp(-dt / tau);
      levGainDb += aLev * (measOutDb - levGainDb);

      // The leveler gain ramps linearly across the block from the previous value to the new one,
      // avoiding a step at block edges; a one-frame block uses the new value.
      final float levStart = (float) Math.pow(10.0, prevLev / 20.0);
      final float levEnd = (float) Math.pow(10.0, levGainDb / 20.0);

      for (int fi = 0; fi < fb; fi++) {
        float frac = fb > 1 ? fi / (float) (fb - 1) : 1f;
        float levLin = levStart + (levEnd - levStart) * frac;
        int base = fi * ch;

        // For stereo, the voice boost raises only the mid part by voiceLin and keeps the side
        // part; with three or more channels, the third channel is raised.
        if (voicePath && ch == 2) {
          float l = scratch[base] * levLin, r = scratch[base + 1] * levLin;
          float mid = 0.5f * (l + r) * voiceLin;
          float side = 0.5f * (l - r);
          scratch[base] = mid + side;
          scratch[base + 1] = mid - side;
        } else {
          for (int c = 0; c < ch; c++) scratch[base + c] *= levLin;
          if (voicePath && ch >= 3) scratch[base + 2] *= voiceLin;
        }

        // The compressor detects the largest absolute sample of the frame, taken after leveling
        // and voice boost.
        float pk = 0f;
        for (int c = 0; c < ch; c++) {
          float v = scratch[base + c];
          if (v < 0) v = -v;
          if (v > pk) pk = v;
        }
        float inDb = 20f * (float) Math.log10(pk + 1e-7f);
        float grTarget = grForDb(inDb, thr, ratio, knee);
        // A target below the current value means more reduction, so the faster attack factor
        // applies.
        compGrDb = grTarget + (grTarget < compGrDb ? compAttackCoeff : compReleaseCoeff)
            * (compGrDb - grTarget);
        float compLin = liftLin * (float) Math.pow(10.0, compGrDb / 20.0);

        // The limiter estimates the level after compression and lift. With ratio 20 and no knee it
        // removes 95% of any excess over the ceiling: a postDb of 3 with a ceiling of -1 gives
        // -3.8 dB.
        float postDb = inDb + compGrDb + t.liftDb;
        float grLim = grForDb(postDb, t.ceilingDb, 20f, 0f);
        limGrDb = grLim + (grLim < limGrDb ? limAttackCoeff : limReleaseCoeff)
            * (limGrDb - grLim);
        float gainLin = compLin * (float) Math.pow(10.0, limGrDb / 20.0);

        for (int c = 0; c < ch; c++) {
          float v = scratch[base + c] * gainLin;
          // The hard clip at the ceiling catches whatever the smoothed limiter lets through.
          v = v > ceilLin ? ceilLin : (v < -ceilLin ? -ceilLin : v);
          scratch[base + c] = v;
          float a = v < 0 ? -v : v;
          if (a > outPk) outPk = a;
          outSumSq += (double) v * v;
        }
      }

      for (int i = 0; i < nBlock; i++) {
        float y = scratch[i] * 32767.0f;
        if (y > 32767f) y = 32767f; else if (y < -32768f) y = -32768f;
        out.putShort((short) y);
      }
      f += fb;
    }
    while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());

    synchronized (meterLock) {
      mInSumSq += inSumSq;
      if (inPk > mInPeak) mInPeak = inPk;
      mOutSumSq += outSumSq;
      if (outPk > mOutPeak) mOutPeak = outPk;
      mFrames += totalFrames;
      // Reported as a positive total reduction.
      mGrDb = -(compGrDb + limGrDb);
      mLevGainDb = levGainDb;
    }
  }

  /**
   * Runs each channel through a shelf and then a high-pass biquad, keeping filter history across
   * blocks in kState. The squared output is averaged per channel and summed over channels. The
   * block's energy enters the ring window, and the mean over the filled slots, converted to dB, is
   * the loudness the leveler acts on.
   */
  private float measureLoudness(float[] buf, int frames, int ch) {
    double sum = 0;
    for (int c = 0; c < ch; c++) {
      float[][] states = kState[c];
      double acc = 0;
      for (int i = 0, idx = c; i < frames; i++, idx += ch) {
        double x = buf[idx];
        float[] shelfState = states[0];
        double y = shelfB[0] * x + shelfB[1] * shelfState[0] + shelfB[2] * shelfState[1]
            - shelfA[0] * shelfState[2] - shelfA[1] * shelfState[3];
        shelfState[1] = shelfState[0]; shelfState[0] = (float) x;
        shelfState[3] = shelfState[2]; shelfState[2] = (float) y;

        float[] hpState = states[1];
        double y2 = hpB[0] * y + hpB[1] * hpState[0] + hpB[2] * hpState[1] - hpA[0] * hpState[2] - hpA[1] * hpState[3];
        hpState[1] = hpState[0]; hpState[0] = (float) y;
        hpState[3] = hpState[2]; hpState[2] = (float) y2;
        acc += y2 * y2;
      }
      sum += acc / frames;
    }
    win[winIdx] = sum;
    // Until the ring is full, the first winFill slots hold every entry written, so the mean covers
    // only real data.
    winIdx = (winIdx + 1) % winSize;
    if (winFill < winSize) winFill++;
    double mean = 0;
    for (int i = 0; i < winFill; i++) mean += win[i];
    mean /= winFill;
    return (float) (-0.691 + 10.0 * Math.log10(mean + 1e-12));
  }

  private void ensureChannelState() {
    // Only grows; existing channel states are kept.
    if (kState.length >= channels) return;
    float[][][] nk = new float[channels][][];
    for (int c = 0; c < channels; c++) {
      nk[c] = c < kState.length ? kState[c]
          : new float[][] { new float[4], new float[4] };
    }
    kState = nk;
  }

  private void ensureCoeffs() {
    // The coefficients depend only on the rate, so they are cached by it.
    if (coeffsForRate == sampleRate) return;
    coeffsForRate = sampleRate;
    final double sr = sampleRate;

    // High shelf of about +4 dB near 1.68 kHz
    final double a = Math.pow(10.0, 0.1);
    final double w0 = 10568.129191116848 / sr;
    final double cosW = Math.cos(w0);
    final double alpha = Math.sin(w0) / 2.0 * Math.sqrt(2.0);
    final double beta = Math.sqrt(a) * 2.0 * alpha;
    final double ap1 = a + 1.0, am1 = a - 1.0;
    final double am1Cos = am1 * cosW;
    final double ap1Cos = ap1 * cosW;
    final double a0 = ap1 - am1Cos + beta;
    // The coefficients are divided by a0 so the filter needs no leading output term; shelfA holds
    // the two feedback terms.
    shelfB[0] = (ap1 + am1Cos + beta) * a / a0;
    shelfB[1] = a * -2.0 * (am1 + ap1Cos) / a0;
    shelfB[2] = a * (ap1 + am1Cos - beta) / a0;
    shelfA[0] = (am1 - ap1Cos) * 2.0 / a0;
    shelfA[1] = (ap1 - am1Cos - beta) / a0;

    // High-pass near 38 Hz
    final double w1 = 239.57785576275765 / sr;
    final double cosH = Math.cos(w1);
    final double alphaH = Math.sin(w1) / 1.0;
    final double a0h = alphaH + 1.0;
    final double onePlusCos = cosH + 1.0;
    hpB[0] = onePlusCos / 2.0 / a0h;
    hpB[1] = -onePlusCos / a0h;
    hpB[2] = hpB[0];
    hpA[0] = cosH * -2.0 / a0h;
    hpA[1] = (1.0 - alphaH) / a0h;
  }

  /**
   * Returns the gain change in dB, zero or negative, for a level x under threshold T with a soft
   * knee. With T -6, ratio 1.5 and knee 30, x = -30 lies below the knee and gives 0. x = 0 lies
   * inside it: t = 21, giving (1/1.5 - 1) × 441 / 60 ≈ -2.45 dB.
   */
  private static float grForDb(float x, float T, float ratio, float knee) {
    float d = x - T, half = 0.5f * knee, out;
    if (d <= -half) return 0f;
    else if (d >= half) out = T + d / ratio;
    else { float t = d + half; out = x + (1f / ratio - 1f) * t * t / (2f * knee); }
    return out - x;
  }

  Tuning getTuning() { return tuning; }

  boolean isNightEnabled() { return enabled; }

  void setNightEnabled(boolean on) { enabled = on; }

  /**
   * Null is ignored, so the current tuning stays in force.
   */
  void setTuning(Tuning t) { if (t != null) tuning = t; }
}
