package app.welberel.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * The entire transport UI (D-pad TV remotes have no touch): a bottom scrim, the title, a
 * big current → target timecode for scrubbing, and a progress track with a roomy
 * scrubber. With a {@link ThumbLoader} it can also show a scrub preview above the track
 * and a live "frame tape" — a window of thumbnails centered on the target that slides as
 * it moves. The tape can show the whole video ({@link #FILMSTRIP_FULL}) or only the part
 * up to the playhead, frosting out what's ahead ({@link #FILMSTRIP_BACK}). Frames are
 * drawn as they become available from the loader.
 */
final class ScrubHud extends View {
    // Display density, read once at construction.
    private final float density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrim = new Paint();
    // Bitmap scaling has no setAntiAlias(); FILTER_BITMAP buys the smooth resize.
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * These are reused on every draw so the frame loop allocates nothing for crops. dst is
     * overwritten by the preview and by each tape cell.
     */
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private static final String ELLIPSIS = "\u2026";
    static final int MODE_HIDDEN = 0, MODE_CONTROLS = 1, MODE_SCRUB = 2;
    /** Settings: how the live filmstrip renders while scrubbing. */
    static final int FILMSTRIP_OFF = 0, FILMSTRIP_BACK = 1, FILMSTRIP_FULL = 2;

    private int mode = MODE_HIDDEN;
    private boolean previewEnabled;
    private int filmstripMode = FILMSTRIP_OFF;
    // Live peek offset: 0 = no peek. Painted like scrubbing (target playhead and time).
    private long jumpDeltaMs;
    private long positionMs, durationMs, scrubTargetMs;
    private String title = "";
    private boolean paused;
    private float volume = 1;
    private boolean muted;
    private float lastScrimTop = -1;
    private int lastScrimBottom = -1;

    private long stepMs = 20_000;
    private int frames = 18;
    private ThumbLoader loader;
    // Last target the filmstrip rendered at, so a moved target re-aims the prefetch.
    private long lastDrawnTarget = Long.MIN_VALUE;

    // Frames the tape prefetches past its leading edge in the scrub direction.
    private static final int PREFETCH_AHEAD = 5;

    ScrubHud(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setFocusable(false);
        setClickable(false);
        setVisibility(GONE);
    }

    /** The step the tape frames march along: the scrub step, floored at the loader's
     *  frame interval (5s without a loader). */
    private long step() {
        // Steps shorter than the loader's interval would repeat the same thumbnail. For example,
        // stepMs 500 with a 5 s interval yields a 5 s step.
        long interval = loader != null ? loader.frameIntervalMs() : 5000;
        return Math.max(interval, stepMs);
    }

    /** Live peek offset; nonzero paints the playhead and time at the target
     *  (see {@link #jumpDeltaMs}). */
    void setJump(long deltaMs) {
        // An unchanged offset skips the redraw.
        if (jumpDeltaMs == deltaMs) return;
        jumpDeltaMs = deltaMs;
        invalidate();
    }

    /** Switches between hidden / controls / scrub styling; hidden makes the view GONE. */
    void setMode(int m) {
        if (mode == m) return;
        mode = m;
        setVisibility(m == MODE_HIDDEN ? GONE : VISIBLE);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (mode == MODE_HIDDEN) return;
        int w = getWidth(), h = getHeight();
        // The view can be asked to draw before layout gives it a size.
        if (w <= 0 || h <= 0) return;

        boolean scrubbing = mode == MODE_SCRUB;
        boolean tape = scrubbing && filmstripMode != FILMSTRIP_OFF && loader != null;
        boolean jumping = jumpDeltaMs != 0; // peek is a position mode too, but paints scrub-big
        boolean bigTime = scrubbing || jumping;

        float pad = 48 * density, trackW = w - 2 * pad;
        // The tape's pitch follows the thumbnail shape: frames sit edge to edge.
        float frameW = trackW / frames, frameH = frameW * 9 / 16, gap = 5 * density;
        float labelGap = 16 * density;
        // This reserves height for the rails, frames and labels, which lifts the track and
        // everything above it when the tape is on.
        float tapeBlock = tape ? frameH + gap * 2 + labelGap + 22 * density : 0;
        float trackH = 6 * density;
        float bottomPad = 36 * density;
        float trackY = h - bottomPad - tapeBlock - 22 * density;

        // Legibility scrim behind the bottom block: taller while scrubbing, tallest
        // with the preview shown.
        float fade = scrubbing ? (previewEnabled ? 300 : 150) : 120;
        float scrimTop = trackY - fade * density;
        if (scrimTop < 0) scrimTop = 0;
        // The gradient is rebuilt only when its top or the view height changes, so steady frames
        // allocate no shader. The −1 starting values force a build on the first draw.
        if (scrim.getShader() == null || scrimTop != lastScrimTop || h != lastScrimBottom) {
            scrim.setShader(new LinearGradient(0, scrimTop, 0, h,
                    0x00000000, 0xE6000000, Shader.TileMode.CLAMP));
            lastScrimTop = scrimTop;
            lastScrimBottom = h;
        }
        canvas.drawRect(0, scrimTop, w, h, scrim);

        // Title, quietly above the track. Ellipsis-truncated so long titles stay on screen.
        text.setColor(TEXT_DIM);
        text.setTextAlign(Paint.Align.LEFT);
        text.setTextSize(20 * density);
        if (title.length() > 0)
            canvas.drawText(ellipsize(title, trackW, text), pad,
                    scrimTop + 34 * density, text);

        // The clock while scrubbing: a big "current → target", centered as one line.
        if (scrubbing) {
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(44 * density);
            String curS = fmt(positionMs), tgtS = fmt(scrubTargetMs);
            // When the preview is shown, the clock is lifted above it rather than sitting just
            // over the track.
            float cy = trackY - (previewEnabled ? previewHeight(w) + 46 * density : 34 * density);
            text.setColor(TEXT_DIM);
            float cw = text.measureText(curS);
            float aw = text.measureText("  " + arrow() + "  ");
            float tw = text.measureText(tgtS);
            text.setTextAlign(Paint.Align.LEFT);
            float x = (w - (cw + aw + tw)) / 2f;
            canvas.drawText(curS, x, cy, text);
            canvas.drawText("  " + arrow() + "  ", x + cw, cy, text);
            text.setColor(Color.WHITE);
            canvas.drawText(tgtS, x + cw + aw, cy, text);
            if (previewEnabled) {
                // Aimed a touch above the track so a frame reads as part of it.
                drawPreview(canvas, w, trackY - 26 * density);
            }
        }

        // Progress track. While scrubbing or peeking: a dim fill to the playhead and
        // the accent fill between playhead and target.
        float trackRight = w - pad;
        long dur = durationMs > 0 ? durationMs : 0;
        // Both fractions are clamped to 0..1. When the duration is unknown, the fills stay empty
        // and the thumb sits at the left end.
        float head = dur > 0 ? clamp01((float) positionMs / dur) : 0;
        float tgt = dur > 0 ? clamp01((float) scrubTargetMs / dur) : 0;

        fill.setColor(TRACK);
        canvas.drawRoundRect(rect(pad, trackY, trackRight, trackY + trackH),
                trackH / 2, trackH / 2, fill);
        // This is ACCENT at half alpha, so the played part reads dimmer than the
        // playhead-to-target span.
        fill.setColor(bigTime ? 0x80_FF2A5F : ACCENT);
        canvas.drawRoundRect(rect(pad, trackY, pad + trackW * head, trackY + trackH),
                trackH / 2, trackH / 2, fill);
        if (bigTime) {
            fill.setColor(ACCENT);
            // Taking min and max lets a backward scrub fill from the target up to the playhead.
            canvas.drawRoundRect(rect(pad + trackW * Math.min(head, tgt), trackY,
                            pad + trackW * Math.max(head, tgt), trackY + trackH),
                    trackH / 2, trackH / 2, fill);
        }
        // Thumb: at the target while scrubbing or peeking, otherwise at the playhead.
        fill.setColor(Color.WHITE);
        canvas.drawCircle(pad + trackW * (bigTime ? tgt : head),
                trackY + trackH / 2, 9 * density, fill);

        // Times and transport glyph under the track; the left time follows the
        // target while scrubbing or peeking.
        float rowY = trackY + trackH + 26 * density;
        text.setTextSize(18 * density);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(Color.WHITE);
        canvas.drawText(fmt(bigTime ? scrubTargetMs : positionMs), pad + 26 * density, rowY, text);
        drawTransportGlyph(canvas, pad + 8 * density, rowY - 6 * density);
        text.setTextAlign(Paint.Align.RIGHT);
        text.setColor(TEXT_DIM);
        canvas.drawText(fmt(dur), trackRight, rowY, text);

        // Peek readout: the offset as signed seconds. Otherwise, in controls mode,
        // the key hint.
        if (jumping) {
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(20 * density);
            text.setColor(Color.WHITE);
            // Seconds are truncated toward zero: −1500 ms shows "-1s", and any offset under a
            // second shows "0s" with its sign.
            long s = Math.abs(jumpDeltaMs) / 1000;
            canvas.drawText((jumpDeltaMs > 0 ? "+" : "-") + s + "s",
                    w / 2f, rowY, text);
        } else if (mode == MODE_CONTROLS) {
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(15 * density);
            text.setColor(TEXT_DIM);
            String vol = muted ? "muted" : "volume " + Math.round(volume * 100) + "%";
            canvas.drawText("OK play/pause   " + arrow() + "/" + arrowBack()
                    + " scrub   BACK exit   (" + vol + ")", w / 2f, rowY, text);
        }

        if (tape) drawFilmstrip(canvas, pad, trackY + trackH + 40 * density, frameW, frameH, gap, labelGap);
    }

    private float previewHeight(int w) { return previewWidth(w) * 9 / 16; }

    private float previewWidth(int w) {
        // Width-responsive, capped.
        return Math.min(300 * density, w * 0.32f);
    }

    /** The scrub preview above the track: the frame at the target, or a frosted pane
     *  in {@link #FILMSTRIP_BACK} mode when the target lies past the playhead. */
    private void drawPreview(Canvas canvas, int w, float bottom) {
        float pw = previewWidth(w);
        float ph = pw * 9 / 16;
        // Track-anchored: the frame sits where the scrubber points.
        float pad = 48 * density;
        float tgt = durationMs > 0 ? clamp01((float) scrubTargetMs / durationMs) : 0;
        float centerX = pad + (w - 2 * pad) * tgt;
        // The preview is clamped to the track's span. If it is wider than the track, the
        // right-hand clamp wins and the left edge moves past the pad.
        float left = Math.max(pad, centerX - pw / 2f);
        if (left + pw > w - pad) left = w - pad - pw;
        dst.set(left, bottom - ph, left + pw, bottom);
        // A target exactly at the playhead is not beyond it, so its frame still shows in BACK
        // mode.
        boolean beyond = scrubTargetMs > positionMs;
        boolean hidden = filmstripMode == FILMSTRIP_BACK && beyond;
        fill.setColor(hidden ? TILE_FROSTED : TILE_EMPTY);
        canvas.drawRoundRect(dst, 6 * density, 6 * density, fill);
        if (!hidden && loader != null) {
            long target = scrubTargetMs;
            Bitmap bmp = loader.get(target);
            if (bmp == null) {
                loader.request(target);
                // With no exact frame yet, any cached frame within one loader interval stands in.
                // The tape accepts only half a step.
                bmp = loader.nearest(target, loader.frameIntervalMs());
            }
            if (bmp != null) drawCropped(canvas, bmp, dst);
        }
        fill.setColor(0x66_FFFFFF);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(1.5f * density);
        canvas.drawRoundRect(dst, 6 * density, 6 * density, fill);
        // fill is shared across every draw, so the default style has to be restored after the
        // outline.
        fill.setStyle(Paint.Style.FILL);
    }

    /** The live frame tape: {@code frames} 16:9 windows centered on the target, some
     *  labeled with their time, with an accent playhead line down the center. Holes
     *  stay blank until their frame is available. */
    private void drawFilmstrip(Canvas canvas, float left, float top, float frameW,
                               float frameH, float gap, float labelGap) {
        float imgTop = top + gap, imgBottom = imgTop + frameH;
        float right = left + frames * frameW;
        fill.setColor(0xFF_101014);
        canvas.drawRect(left, top, right, imgTop, fill);
        canvas.drawRect(left, imgBottom, right, imgBottom + gap, fill);
        // Film teeth: small light beads on dark rails, the sprocket idiom for a
        // frame strip.
        fill.setColor(0x99_FFFFFF);
        float toothW = 7 * density, toothH = gap * 0.5f, toothPitch = 18 * density;
        // The loop stops before a tooth would cross the tape's right edge.
        for (float tx = left + toothPitch / 2; tx + toothW < right; tx += toothPitch) {
            canvas.drawRoundRect(rect(tx, top + (gap - toothH) / 2,
                            tx + toothW, top + (gap + toothH) / 2), toothH / 2, toothH / 2, fill);
            canvas.drawRoundRect(rect(tx, imgBottom + (gap - toothH) / 2,
                            tx + toothW, imgBottom + (gap + toothH) / 2), toothH / 2, toothH / 2, fill);
        }
        // Center of the tape in frame units (between two frames for an even count).
        float mid = (frames - 1) / 2f;
        long step = step(); // already floored at the loader's interval
        // With a step of a minute or more every frame gets a label. Otherwise only frames 0, 6,
        // 12, … are labeled, so labels don't crowd.
        boolean minutes = step >= 60_000;
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11 * density);
        for (int i = 0; i < frames; i++) {
            // Frame i is centered on target + (i − mid) × step. With 18 frames (mid 8.5) and a 20
            // s step, the first frame shows target − 170 s and the last shows target + 170 s. The
            // target itself falls on the seam between frames 8 and 9.
            long tMs = scrubTargetMs + Math.round((i - mid) * step);
            float cl = left + i * frameW;
            dst.set(cl + 1 * density, imgTop,
                    cl + frameW - 1 * density, imgBottom);
            // When the duration is unknown (≤ 0), only negative times count as outside the video.
            if (tMs < 0 || (durationMs > 0 && tMs > durationMs)) {
                // Outside the video: a dark, empty cell.
                fill.setColor(0xFF_0C0C10);
                canvas.drawRect(dst, fill);
                continue;
            }
            // Frosted cells never call loader.get or request, so nothing past the playhead is
            // loaded in BACK mode.
            if (filmstripMode == FILMSTRIP_BACK && tMs > positionMs) {
                fill.setColor(TILE_FROSTED);
                canvas.drawRect(dst, fill);
                fill.setColor(0x14_FFFFFF);
                canvas.drawRect(dst.left, dst.top, dst.right, dst.top + dst.height() * 0.5f, fill);
                continue;
            }
            fill.setColor(TILE_EMPTY); // holding color until the frame snaps in
            canvas.drawRect(dst, fill);

            Bitmap bmp = loader.get(tMs);
            if (bmp == null) {
                loader.request(tMs);
                // Until the exact frame lands, show the nearest one within half a step.
                bmp = loader.nearest(tMs, step / 2);
            }
            if (bmp != null) drawCropped(canvas, bmp, dst);

            if (minutes || i % 6 == 0) {
                text.setColor(TEXT_DIM);
                canvas.drawText(fmtShort(tMs), (dst.left + dst.right) / 2,
                        imgBottom + gap + labelGap - 4 * density, text);
            }
        }

        // When the target moved, prefetch from the tape's leading edge in the
        // direction of travel.
        if (lastDrawnTarget != Long.MIN_VALUE && scrubTargetMs != lastDrawnTarget) {
            // The Long.MIN_VALUE sentinel means the first draw after construction never
            // prefetches. Only a target that changed between two drawn frames sets a direction.
            int dir = scrubTargetMs > lastDrawnTarget ? 1 : -1;
            // This is the time of the outermost frame on the side the target moved toward. With
            // mid 8.5 and a 20 s step, moving forward gives target + 170 s.
            long edge = scrubTargetMs + Math.round(dir * mid * step);
            // Limit: the end of the video; durationMs <= 0 (live/unknown) means none (-1).
            long pin = durationMs > 0 ? durationMs : -1;
            // In BACK mode content past the playhead is never shown, so the limit is
            // the playhead when it lies before the end.
            if (filmstripMode == FILMSTRIP_BACK && (pin < 0 || positionMs < pin))
                pin = positionMs;
            loader.prefetch(edge, step, PREFETCH_AHEAD, dir, pin);
        }
        lastDrawnTarget = scrubTargetMs;

        // Playhead: the center of the tape marks the target.
        float center = left + frameW * (mid + 0.5f);
        fill.setColor(ACCENT);
        canvas.drawRect(center - 1.5f * density, top - 4 * density,
                center + 1.5f * density, imgBottom + gap + 4 * density, fill);
    }

    /** Center-crop {@code bmp} into {@code dst}. */
    private void drawCropped(Canvas canvas, Bitmap bmp, RectF dst) {
        float dstAspect = dst.width() / dst.height();
        float bmpAspect = (float) bmp.getWidth() / bmp.getHeight();
        if (bmpAspect > dstAspect) {
            // Cropping keeps the full height and trims the sides. A 200×100 bitmap into a 16:9
            // cell keeps round(100 × 1.778) = 178 columns, starting at x = 11.
            int keep = Math.round(bmp.getHeight() * dstAspect);
            int x = (bmp.getWidth() - keep) / 2;
            src.set(x, 0, x + keep, bmp.getHeight());
        } else {
            int keep = Math.round(bmp.getWidth() / dstAspect);
            int y = (bmp.getHeight() - keep) / 2;
            src.set(0, y, bmp.getWidth(), y + keep);
        }
        canvas.drawBitmap(bmp, src, dst, image);
    }

    /** Play triangle when paused, pause bars otherwise; {@code y} is the glyph's bottom. */
    private void drawTransportGlyph(Canvas canvas, float x, float y) {
        float sz = 14 * density;
        float top = y - sz;
        fill.setColor(Color.WHITE);
        if (paused) {
            Path tri = new Path();
            tri.moveTo(x, top);
            tri.lineTo(x + sz, top + sz / 2);
            tri.lineTo(x, top + sz);
            tri.close();
            canvas.drawPath(tri, fill);
        } else {
            float barW = sz * 0.32f;
            canvas.drawRect(x, top, x + barW, top + sz, fill);
            canvas.drawRect(x + sz - barW, top, x + sz, top + sz, fill);
        }
    }

    private RectF rect(float l, float t, float r, float b) {
        // A right edge left of the left edge collapses to zero width. This happens when the view
        // is narrower than the two pads, or when the fill fraction is zero.
        return new RectF(l, t, r < l ? l : r, b);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private static String fmt(long ms) {
        if (ms < 0) ms = 0;
        // Negative times show as 0:00. 3,725,000 ms formats as "1:02:05", and 125,000 ms as
        // "2:05".
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                     : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** Compact stamp for a filmstrip label: h:mm past an hour, otherwise m:ss. */
    private static String fmtShort(long ms) {
        // Past an hour the seconds are dropped: 3,725,000 ms gives "1:02", while 125,000 ms gives
        // "2:05".
        long s = Math.max(0, ms) / 1000, h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d", h, m)
                     : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** Trims {@code s} until it plus an ellipsis fits in {@code max} pixels. */
    private static String ellipsize(String s, float max, Paint paint) {
        if (paint.measureText(s) <= max) return s;
        // At least one character is always kept, so a very narrow max can still return text wider
        // than max.
        while (s.length() > 1 && paint.measureText(s + ELLIPSIS) > max) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ELLIPSIS;
    }

    private static final int ACCENT = 0xFF_FF2A5F;
    private static final int TRACK = 0x59_FFFFFF;
    private static final int TEXT_DIM = 0xB3_FFFFFF;
    private static final int TILE_EMPTY = 0xFF_1A1A1E;
    private static final int TILE_FROSTED = 0xFF_2A2A32;

    void setFrameSource(ThumbLoader loader, boolean preview, int filmstripMode,
                        long stepMs, int frames) {
        this.loader = loader;
        // There is no preview without a loader, so drawPreview never sees a null loader when the
        // preview is on.
        this.previewEnabled = preview && loader != null;
        this.filmstripMode = filmstripMode;
        // The scrub step is held at 500 ms or more, and the frame count between 6 and 40, whatever
        // the caller passes.
        this.stepMs = Math.max(500, stepMs);
        this.frames = Math.max(6, Math.min(40, frames));
    }

    void setPlayback(long positionMs, long durationMs, boolean paused, float volume, boolean muted) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.paused = paused;
        this.volume = volume;
        this.muted = muted;
    }

    int mode() { return mode; }

    /**
     * Unlike setJump, this does not invalidate, so the new target shows only on the next redraw.
     */
    void setScrubTarget(long scrubTargetMs) { this.scrubTargetMs = scrubTargetMs; }
    long scrubTarget() { return scrubTargetMs; }

    /**
     * A null title becomes empty, and onDraw then skips drawing it.
     */
    void setTitle(String title) { this.title = title == null ? "" : title; }

    private static String arrow() { return "→"; }
    private static String arrowBack() { return "←"; }

}
