package app.welberel.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads trick-play frames for a media part.
 *
 * The BIF file at /library/parts/{id}/indexes/sd is read with HTTP Range: its header and frame
 * table build an index, after which every frame is fetched as a byte range of the same resource.
 * If the index is unusable, or range reads keep being refused, the loader falls back to per-frame
 * /library/parts/{id}/indexes/sd/{ms}.
 */
final class ThumbLoader {

    /**
     * Called on the main thread, once for each frame that lands in the cache.
     */
    interface Listener {
        void onFrameLoaded();
    }

    private static final String TAG = "WelbeRelThumbs";

    /** Snap spacing and frame interval used while no index is available. */
    static final long GRID_MS = 5000L;
    /** Lower bound for the index interval derived from the frame table. */
    private static final long MIN_INTERVAL_MS = 200L;

    /** Budget in bytes for decoded frames held in the cache. */
    private static final int MAX_BYTES = 24 * 1024 * 1024;
    /** Largest frame count accepted from a BIF header. */
    private static final int MAX_FRAMES = 400_000;
    /** BIF file signature. */
    private static final byte[] BIF_MAGIC = {(byte) 0x89, 0x42, 0x49, 0x46, 0x0d, 0x0a, 0x1a, 0x0a};
    /** Size of the first range read, covering the header and the start of the frame table. */
    private static final int INDEX_PROBE_BYTES = 64 * 1024;

    /** After this many failed range reads in a row the index is dropped. */
    private static final int MAX_RANGE_FAILURES = 3;

    /** Only this many frames wait to be fetched. */
    private static final int MAX_PENDING = 96;

    /**
     * Number of requests kept by dropPending(). These are the newest ones, at the head of the
     * deque.
     */
    private static final int DROP_KEEP = 16;

    private static final int WORKER_COUNT = 4;

    /**
     * Listener callbacks are posted here, so they always run on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String baseUrl;
    private final int partId;
    private final Map<String, String> headers;
    private final Listener listener;

    /**
     * Volatile so that snap() and fetch() see a published index without taking indexLock.
     */
    private volatile FrameIndex index;
    private volatile boolean indexResolved;
    private volatile boolean stopped;

    /**
     * Access order is on, so iteration runs from least to most recently read. Even get() reorders,
     * which is why every access holds the cache lock.
     */
    private final LinkedHashMap<Long, Bitmap> cache = new LinkedHashMap<>(64, 0.75f, true);
    private int cacheBytes;

    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private final Set<Long> inFlight = new HashSet<>();
    private final Set<Long> missing = new HashSet<>();
    private final Thread[] workers = new Thread[WORKER_COUNT];
    private final Object indexLock = new Object();
    /**
     * Shared by all workers, so failures from different workers count toward one consecutive
     * total.
     */
    private final AtomicInteger rangeFailures = new AtomicInteger(0);

    ThumbLoader(String baseUrl, int partId, Map<String, String> headers, Listener listener) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.partId = partId;
        this.headers = headers;
        this.listener = listener;

        Thread indexThread = new Thread(() -> {
            FrameIndex built = null;
            try {
                built = loadIndex();
            } catch (Throwable ignored) {
            }
            // Published even on failure, so workers blocked in awaitIndex are released.
            publishIndex(built, built == null ? "index unavailable" : null);
        }, "welberel-thumb-index");
        indexThread.setDaemon(true);
        indexThread.setPriority(Thread.MIN_PRIORITY);
        indexThread.start();

        // Each worker waits in awaitIndex before taking its first request.
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new Worker(), "welberel-thumb-" + i);
            workers[i].setDaemon(true);
            workers[i].setPriority(Thread.MIN_PRIORITY);
            workers[i].start();
        }
    }

    private void publishIndex(FrameIndex built, String why) {
        synchronized (indexLock) {
            this.index = built;
            this.indexResolved = true;
            indexLock.notifyAll();
        }
        // Runs after the lock is released. The cache and pending locks are never nested, so this
        // cannot deadlock.
        clearPending(); // anything queued before the shape was known is aimed at a guessed grid
        if (built != null) {
            Log.i(TAG, "BIF index: " + built.times.length + " frames, "
                    + "index every " + built.indexIntervalMs + " ms, "
                    + "real frames every " + built.intervalMs + " ms "
                    + "(median run " + built.medianRun + ")");
        } else {
            Log.i(TAG, "BIF index unusable (" + why + "); "
                    + "falling back to per-frame /indexes/sd/{ms}");
        }
    }

    /**
     * Blocks a worker until the index has been resolved, so a scrub that started before the header
     * arrived is not aimed at the wrong shape. Returns at once if it is already resolved, or after
     * shutdown.
     */
    private void awaitIndex() {
        // Fast path on the volatile flag. Once set, it stays set.
        if (indexResolved) return;
        synchronized (indexLock) {
            while (!indexResolved && !stopped) {
                try {
                    // The timeout makes the loop recheck stopped at least every 250 ms.
                    indexLock.wait(250L);
                } catch (InterruptedException e) {
                    // An interrupted worker goes on with whatever index is present, possibly none,
                    // and then uses the per-frame endpoint.
                    return;
                }
            }
        }
    }

    /** Width of one real frame in milliseconds. */
    long frameIntervalMs() {
        FrameIndex local = index;
        return local != null ? local.intervalMs : GRID_MS;
    }

    /** The first frame of the run nearest a playback position, or the nearest grid step. */
    long snap(long timeMs) {
        if (timeMs < 0) timeMs = 0;
        FrameIndex local = index;
        if (local == null || local.times.length == 0) {
            // Math.round rounds halves up: 7499 becomes 5000, and 7500 becomes 10000.
            return Math.round(timeMs / (double) GRID_MS) * GRID_MS;
        }
        // Every entry of a run maps to the run's first timestamp, so a run shares one cache key.
        return local.times[local.runStart[local.nearest(timeMs)]];
    }

    /** The decoded frame for an exact timestamp, or null. */
    Bitmap get(long timeMs) {
        long key = snap(timeMs);
        synchronized (cache) {
            return cache.get(key);
        }
    }

    /** The cached frame for a position, or the closest cached one within maxDistanceMs. */
    Bitmap nearest(long timeMs, long maxDistanceMs) {
        long key = snap(timeMs);
        synchronized (cache) {
            Bitmap exact = cache.get(key);
            if (exact != null) {
                return exact;
            }
            Bitmap best = null;
            long bestDistance = Long.MAX_VALUE;
            // Distance is measured from the snapped key, not the raw position. Iterating entrySet
            // does not change the access order.
            for (Map.Entry<Long, Bitmap> entry : cache.entrySet()) {
                long distance = Math.abs(entry.getKey() - key);
                if (distance <= maxDistanceMs && distance < bestDistance) {
                    best = entry.getValue();
                    bestDistance = distance;
                }
            }
            return best;
        }
    }

    /** Queues one frame. Cached, queued and known-missing frames are not repeated. */
    void request(long timeMs) {
        if (stopped) {
            return;
        }
        long key = snap(timeMs);
        synchronized (cache) {
            // The cache check and the queue check take separate locks, one after the other.
            if (cache.containsKey(key)) {
                return;
            }
        }
        synchronized (pending) {
            // Entries are only ever added to missing, so a failed frame is never retried by this
            // loader.
            if (inFlight.contains(key) || missing.contains(key) || pending.contains(key)) {
                return;
            }
            // push and pop both use the head, so the newest request is served first. Trimming
            // drops from the tail.
            pending.push(key);
            while (pending.size() > MAX_PENDING) {
                pending.removeLast(); // oldest end, least likely to still be wanted
            }
            pending.notifyAll();
        }
    }

    /**
     * Queues the frames {@code stepMs} apart from a position in the given direction, nearest step
     * first, stopping below zero or past {@code maxMs} when that is known.
     */
    void prefetch(long timeMs, long stepMs, int steps, int direction, long maxMs) {
        if (stopped || direction == 0 || steps <= 0 || stepMs <= 0) {
            return;
        }
        for (int i = 1; i <= steps; i++) {
            // For example, timeMs 60000, stepMs 10000, direction -1 and steps 3 give 50000, 40000
            // and 30000. Direction is not normalised, so 2 doubles the stride. A negative maxMs
            // means no upper bound.
            long next = timeMs + (long) direction * i * stepMs;
            if (next < 0) break;
            if (maxMs >= 0 && next > maxMs) break;
            request(next);
        }
    }

    /** Keeps only the newest few requests. */
    void dropPending() {
        synchronized (pending) {
            while (pending.size() > DROP_KEEP) {
                pending.removeLast();
            }
        }
    }

    /** Abandons the queue; a finished decode still lands in the cache. */
    void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    void shutdown() {
        // Set first, so any thread woken below sees it.
        stopped = true;
        synchronized (indexLock) {
            indexLock.notifyAll();
        }
        synchronized (pending) {
            pending.clear();
            pending.notifyAll();
        }
        synchronized (cache) {
            // Not recycled: a caller may still draw a frame it got from get() or nearest(), so
            // they are left to the garbage collector, as evicted frames are.
            cache.clear();
            cacheBytes = 0;
        }
    }

    // ---------------------------------------------------------------- fetch

    private String indexUrl() {
        return baseUrl + "/library/parts/" + partId + "/indexes/sd";
    }

    private Bitmap fetch(long timeMs) throws Exception {
        FrameIndex local = index;
        if (local != null) {
            int frame = local.nearest(timeMs);
            long start = local.offsets[frame];
            // offsets has frames + 1 entries, so frame + 1 is always in range. The range is
            // inclusive.
            long end = local.offsets[frame + 1] - 1L;
            // A zero-width entry goes straight to the per-frame endpoint.
            if (end >= start) {
                byte[] data = fetchRange(indexUrl(), start, end);
                if (data != null && data.length > 0) {
                    rangeFailures.set(0);
                    return decode(data);
                }
                // Only a null result, meaning refusal or error, counts. An empty 206 body does
                // not. The index != null check stops the count once the index has been dropped,
                // and publishIndex also clears the queue.
                if (data == null && index != null && rangeFailures.incrementAndGet() >= MAX_RANGE_FAILURES) {
                    publishIndex(null, "range refused mid-session");
                }
            }
        }
        // Uses the snapped key as the timestamp in the URL.
        return fetchWholeFrame(timeMs);
    }

    /** Fetches a single frame by timestamp from the per-frame endpoint. */
    private Bitmap fetchWholeFrame(long timeMs) throws Exception {
        String url = baseUrl + "/library/parts/" + partId + "/indexes/sd/" + timeMs;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            applyHeaders(conn);
            // Only 200 is accepted. A null from decodeStream is recorded as missing by the worker.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in, null, decodeOptions());
        } finally {
            closeQuietly(in);
            conn.disconnect();
        }
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions());
    }

    private static BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel and no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    // ------------------------------------------------------------ index read

    /** Reads the BIF header and frame table; null when it is missing or malformed. */
    private FrameIndex loadIndex() {
        byte[] probe = fetchRange(indexUrl(), 0, INDEX_PROBE_BYTES - 1);
        // The frame table starts at byte 64, so anything shorter cannot hold a header.
        if (probe == null || probe.length < 64) {
            return null;
        }
        for (int i = 0; i < BIF_MAGIC.length; i++) {
            if (probe[i] != BIF_MAGIC[i]) {
                return null;
            }
        }
        // le32 is unsigned. A count of 2^31 or more turns negative through the cast and is
        // rejected below.
        int frames = (int) le32(probe, 12);
        // le32 never returns a negative value here, so only zero takes the 1000 default.
        long timeScale = le32(probe, 16); // milliseconds per timestamp unit
        if (timeScale <= 0) {
            timeScale = 1000L;
        }
        if (frames <= 0 || frames > MAX_FRAMES) {
            return null;
        }
        // The 64-byte header is followed by frames + 1 entries of 8 bytes. For example, 1000
        // frames need 8072 bytes and fit in the probe. MAX_FRAMES needs 3,200,072 bytes, which is
        // under fetchRange's 4 MiB cap.
        long tableLen = 8L * (frames + 1) + 64;
        if (tableLen > Integer.MAX_VALUE) {
            return null;
        }
        byte[] table = probe;
        int tableBytes = (int) tableLen;
        if (tableBytes > probe.length) {
            // Re-read from 0 so that table positions match the probe.
            table = fetchRange(indexUrl(), 0, tableBytes - 1);
            if (table == null || table.length < tableBytes) {
                return null;
            }
        }

        long[] times = new long[frames];
        long[] offsets = new long[frames + 1];
        long previousOffset = -1L;
        long previousTime = Long.MIN_VALUE;
        // The extra entry at i == frames only supplies the end offset of the last frame. Its time
        // is ignored.
        for (int i = 0; i <= frames; i++) {
            int p = 64 + 8 * i;
            long timeMs = le32(table, p) * timeScale;
            long offset = le32(table, p + 4);
            // Offsets may repeat, giving zero width, but must not fall back or point into the
            // header.
            if (offset < previousOffset || offset < 64L) {
                return null; // a torn or foreign index is not worth trusting
            }
            offsets[i] = offset;
            if (i < frames) {
                // Equal timestamps are allowed, but decreasing ones are not.
                if (timeMs < previousTime) {
                    return null;
                }
                times[i] = timeMs;
                previousTime = timeMs;
            }
            previousOffset = offset;
        }

        // Average spacing of the index entries.
        long indexIntervalMs = GRID_MS;
        if (frames > 1) {
            long span = times[frames - 1] - times[0];
            if (span > 0L) {
                // For example, 5 frames from 0 to 40000 give 40000 / 4 = 10000 ms.
                indexIntervalMs = Math.round((double) span / (frames - 1));
            }
        }
        if (indexIntervalMs < MIN_INTERVAL_MS) {
            indexIntervalMs = MIN_INTERVAL_MS;
        }

        // Consecutive entries with equal byte widths form a run; every entry maps to the first
        // entry of its run.
        int[] runStart = new int[frames];
        int[] runLengths = new int[frames];
        runStart[0] = 0;
        runLengths[0] = 1;
        int currentRun = 0;
        for (int i = 1; i < frames; i++) {
            // The first entry always starts a run. Widths 900, 900, 900, 1200 give runStart 0, 0,
            // 0, 3.
            long width = offsets[i + 1] - offsets[i];
            long predecessorWidth = offsets[i] - offsets[i - 1];
            if (width == predecessorWidth) {
                runStart[i] = runStart[i - 1];
                runLengths[currentRun]++;
            } else {
                runStart[i] = i;
                runLengths[++currentRun] = 1;
            }
        }

        // Median run length; for an even run count, the rounded average of the two central ones.
        int runCount = currentRun + 1;
        int[] sortedRuns = new int[runCount];
        System.arraycopy(runLengths, 0, sortedRuns, 0, runCount);
        Arrays.sort(sortedRuns);
        int median;
        if ((runCount & 1) == 1) {
            median = sortedRuns[runCount >>> 1];
        } else {
            int half = runCount >>> 1;
            // For example, sorted runs 1, 2, 3, 5 give (2 + 3 + 1) / 2 = 3.
            median = (sortedRuns[half - 1] + sortedRuns[half] + 1) / 2;
        }
        // Every run has length at least 1, so the median is at least 1.
        int medianRun = median >= 1 ? median : 1;

        // For example, an index interval of 1000 ms and a median run of 5 give 5000 ms.
        long realIntervalMs = medianRun * indexIntervalMs;
        if (realIntervalMs < indexIntervalMs) {
            realIntervalMs = indexIntervalMs;
        }

        return new FrameIndex(times, offsets, realIntervalMs, indexIntervalMs, runStart, medianRun);
    }

    /** HTTP Range read. Returns the body, or null on anything that is not 206 or on an error. */
    private byte[] fetchRange(String url, long start, long end) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            applyHeaders(conn);
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            // A 200 carrying the whole file counts as a refusal.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                return null;
            }
            // Reads stop once the requested length, capped at 4 MiB, has arrived, or when the
            // stream ends. The body can therefore be shorter than asked.
            int limit = (int) Math.min(end - start + 1, 4L * 1024 * 1024);
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 64 * 1024));
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
                if (out.size() >= limit) {
                    break; // the requested length has arrived
                }
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    private void applyHeaders(HttpURLConnection conn) {
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Caller headers are applied before Range, so fetchRange's setRequestProperty
                // replaces any Range given here.
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
    }

    private static long le32(byte[] data, int at) {
        // Returns -1 when fewer than four bytes remain. Otherwise the result is unsigned
        // little-endian: bytes 10 27 00 00 give 10000.
        if (at + 4 > data.length) return -1L;
        return (data[at] & 0xFFL)
                | ((data[at + 1] & 0xFFL) << 8)
                | ((data[at + 2] & 0xFFL) << 16)
                | ((data[at + 3] & 0xFFL) << 24);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private final class Worker implements Runnable {
        @Override
        public void run() {
            awaitIndex();
            while (!stopped) {
                long target;
                synchronized (pending) {
                    while (!stopped && pending.isEmpty()) {
                        try {
                            pending.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (stopped) return;
                    // inFlight is filled under the same lock, so request() cannot queue this key
                    // again while it is being fetched.
                    target = pending.pop();
                    inFlight.add(target);
                }

                Bitmap decoded = null;
                try {
                    decoded = fetch(target);
                } catch (Throwable ignored) {
                }

                synchronized (pending) {
                    inFlight.remove(target);
                    if (decoded == null) {
                        // A thrown exception also ends up here, and the key is never retried.
                        missing.add(target);
                    }
                }

                // A decode that finishes after clearPending still lands, but not after shutdown.
                if (decoded != null && !stopped) {
                    put(target, decoded);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked because shutdown can happen between post and run.
                            if (!stopped && listener != null) {
                                listener.onFrameLoaded();
                            }
                        }
                    });
                }
            }
        }
    }

    private void put(long time, Bitmap bitmap) {
        int add = sizeOf(bitmap);
        synchronized (cache) {
            Bitmap replaced = cache.put(time, bitmap);
            if (replaced != null) {
                cacheBytes -= sizeOf(replaced);
            }
            cacheBytes += add;
            // Evict the least recently read frame, sparing the one just written.
            Iterator<Map.Entry<Long, Bitmap>> it = cache.entrySet().iterator();
            while (cacheBytes > MAX_BYTES && it.hasNext()) {
                Map.Entry<Long, Bitmap> entry = it.next();
                // The comparison is by identity. If the new frame alone exceeds the budget, the
                // loop ends with it kept and the cache over budget. Evicted bitmaps are not
                // recycled.
                if (entry.getValue() == bitmap) {
                    continue;
                }
                cacheBytes -= sizeOf(entry.getValue());
                it.remove();
            }
        }
    }

    private static int sizeOf(Bitmap bitmap) {
        // For example, a 320x180 RGB_565 frame takes 640 × 180 = 115,200 bytes, so the budget
        // holds about 218 such frames.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return "";
        while (url.length() > 1 && url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static final class FrameIndex {
        final long[] times;        // milliseconds, ascending, one per frame
        final long[] offsets;      // times.length + 1, absolute byte offsets within the file
        final long intervalMs;     // index interval times the median run length
        final long indexIntervalMs;
        final int[] runStart;      // every frame maps to the first frame of its equivalent run
        final int medianRun;

        FrameIndex(long[] times, long[] offsets, long intervalMs, long indexIntervalMs,
                int[] runStart, int medianRun) {
            this.times = times;
            this.offsets = offsets;
            this.intervalMs = intervalMs;
            this.indexIntervalMs = indexIntervalMs;
            this.runStart = runStart;
            this.medianRun = medianRun;
        }

        /** Nearest recorded timestamp; between two, the earlier one wins. */
        int nearest(long timeMs) {
            int last = times.length - 1;
            // times is never empty here, because loadIndex rejects a count below 1.
            if (timeMs <= times[0]) return 0;
            if (timeMs >= times[last]) return last;
            int lo = 0;
            int hi = last;
            // Invariant: times[lo] <= timeMs < times[hi].
            while (lo + 1 < hi) {
                int mid = (lo + hi) >>> 1;
                if (times[mid] <= timeMs) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            // For example, times 0, 10000, 20000 and timeMs 15000 are 5000 from each neighbour, so
            // 10000 wins.
            return (timeMs - times[lo]) <= (times[hi] - timeMs) ? lo : hi;
        }
    }
}
