/*
 * Builds a compact waveform summary for a song on a background thread, stores it in PlaylistDb and
 * announces the result with a local broadcast using intentAction. loadLevels decodes a stored
 * summary through decodeLevels, or else creates a loader whose constructor adds a LoadRequest to a
 * static queue shared by every instance. An enqueue into an empty queue starts a thread that
 * drains the queue through loadSong. loadSong runs clearEdgeSpikes, computeLevels and encodeLevels
 * in that order, because encodeLevels and computeSilence read the percentile tables that
 * computeMinMax fills. The encoded string is a marker char, a silence offset, 26 low and 26 high
 * percentile values, then one char per sample.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.model.ObjectStack;
import app.model.Trip;
import app.util.AppPackageNames;
import app.waveform.WaveformExtractor;
import app.waveform.WaveformSource;

import java.io.File;
import java.util.Arrays;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.PlaylistDb;

public class WaveformLoader
{
    /**
     * One load job. Two requests are equal when their paths match, so queue operations that rely
     * on equals treat requests for the same file as one, whatever their song id or duration.
     */
    public static final class LoadRequest
    {
        final long songId;
        final String path;
        final long duration;

        LoadRequest(Trip song)
        {
            this.songId = song.rowId;
            this.path = song.getKey();
            // Taken from the song's sequence field. It later divides or is divided by bin counts
            // in loadSong, computeSilence and clearEdgeSpikes.
            this.duration = song.sequence;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (o instanceof LoadRequest) {
                LoadRequest that = (LoadRequest) o;
                return path.equals(that.path);
            }
            return false;
        }
    }

    /**
     * Static, shared by every WaveformLoader and guarded by synchronizing on itself. Requests
     * enqueued while a worker runs are loaded by that worker's instance, not by the instance that
     * enqueued them.
     */
    private static final ObjectStack mRequestQueue = new ObjectStack();

    public static final String intentAction;

    static
    {
        intentAction = AppPackageNames.withAppPackage("a.wm.rs");
    }

    /**
     * Shared result of the latest computeSilence or decodeLevels call. It is -1 until one of them
     * runs and 0 when no trailing silence was found.
     */
    public static long silenceOffset = -1L;

    private final int maxPoints = 7680;
    private int[] minLevels;
    private int[] maxLevels;
    private float[] levels;
    private long duration = 0L;
    private final Context appContext;
    private WaveformSource decoder;

    private final Runnable worker = new Runnable()
    {
        @Override
        public void run()
        {
            // Each request is peeked and removed only after loading. The queue stays non-empty
            // while this thread runs, so enqueue does not start a second worker. The main thread
            // enqueues while this one loads: both change the queue only while holding it.
            LoadRequest request;
            synchronized (mRequestQueue) { request = (LoadRequest)mRequestQueue.peek(); }
            while (request != null) {
                // Set before loadSong because the bin-ratio check and the silence math read this
                // field, not a parameter.
                duration = request.duration;
                loadSong(request.songId, request.path);
                synchronized (mRequestQueue) {
                    mRequestQueue.remove(request);
                    request = mRequestQueue.isEmpty() ? null : (LoadRequest)mRequestQueue.peek();
                }
            }
        }
    };

    public WaveformLoader(Context context, Trip song)
    {
        minLevels = null;
        maxLevels = null;
        appContext = context.getApplicationContext();
        decoder = null;
        enqueue(new LoadRequest(song));
    }

    /**
     * Fills minLevels and maxLevels with 26 percentile pairs of the positive samples among the
     * first getBinCount values. Zeros are left out so silent stretches do not pull the low end
     * down.
     */
    private void computeMinMax()
    {
        int[] clipped = decoder.getSamples();
        int bins = clipped.length;
        int count = decoder.getBinCount();

        int[] nonZero = new int[count];

        int k = 0;
        for (int i = 0; i < count; i++) {
            int value = clipped[i];
            if (value > 0) {
                nonZero[k] = value;
                k++;
            }
        }

        int[] dataToSort = new int[k];
        System.arraycopy(nonZero, 0, dataToSort, 0, k);
        Arrays.sort(dataToSort);

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        minLevels = new int[26];
        maxLevels = new int[26];
        if (k > 0) {
            for (int i = 0; i < 26; i++) {
                // trim grows by 0.2% of k per index. With k = 1000, index 19 gives trim 38, so
                // minLevels[19] is sorted value 38 and maxLevels[19] is value 961. Index 0 gives
                // the true minimum and maximum.
                int trim = (int) (k * (i * 0.002F));
                minLevels[i] = dataToSort[trim];
                maxLevels[i] = dataToSort[k - 1 - trim];
            }
        } else {
            Arrays.fill(minLevels, 0);
            Arrays.fill(maxLevels, 0);
        }
    }

    /**
     * Turns samples into levels from 0 to 1, using percentile band 19 as floor and ceiling and
     * squaring each value.
     */
    private void computeLevels()
    {
        int[] samples;
        int count = decoder.getBinCount();
        samples = decoder.getSamples();
        computeMinMax();
        int hi = maxLevels[0];
        // encodeLevels stores each sample as one 16-bit char, so values must fit in 65535. A
        // maximum of 131070 gives a scale of 0.5, and the percentiles are then recomputed.
        int limit = 65535;
        if (hi > limit) {
            float s = (float) limit / hi;
            for (int i = 0; i < count; i++)
                samples[i] = (int) (samples[i] * s);
            computeMinMax();
        }

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        levels = new float[count];
        float range = maxLevels[19] - minLevels[19];
        for (int i = 0; i < count; i++) {
            // With minLevels[19] = 100 and maxLevels[19] = 1100, a sample of 600 gives 0.5 and a
            // level of 0.25. Anything below 100 gives 0.
            float s = Math.min(Math.max(samples[i] - minLevels[19], 0), range) / range;
            levels[i] = s * s;
        }
    }

    /**
     * Must run after computeLevels: it reads minLevels and maxLevels and calls computeSilence,
     * which reads minLevels[5].
     */
    private String encodeLevels()
    {
        final int limit = 7680;
        int size = decoder.getBinCount();
        int[] samples;
        if (size < limit) {
            samples = decoder.getSamples();
        } else {
            // averages the samples down to the limit
            int[] source = decoder.getSamples();
            samples = new int[limit];
            // With 15360 bins the step is 2, so each output averages two inputs. Rounding end
            // makes the last bucket end exactly at size.
            float step = size / (float) limit;
            int start = 0;
            for (int i = 0; i < limit; i++) {
                int end = Math.round((i + 1) * step);
                int sum = 0;
                for (int j = start; j < end; j++)
                    sum += source[j];
                samples[i] = Math.round((float) sum / (end - start));
                start = end;
            }
            size = limit;
        }

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        // Silence is measured on the full-resolution samples, not on the averaged ones.
        computeSilence(decoder.getSamples(), decoder.getBinCount());
        // The header takes 54 chars: marker, silence offset, 26 minima and 26 maxima.
        final StringBuilder b = new StringBuilder(62 + size);
        b.append((char) 1);
        // Stored in units of 100, so an offset of 183400 becomes char 1834 and decodes back to
        // 183400. Remainders under 100 are lost.
        b.append((char) (silenceOffset / 100L));
        for (int i = 0; i < 26; i++)
            b.append((char) minLevels[i]);
        for (int i = 0; i < 26; i++)
            b.append((char) maxLevels[i]);
        for (int i = 0; i < size; i++)
            b.append((char) samples[i]);
        return b.toString();
    }

    /**
     * Reverses encodeLevels. It skips the marker, restores silenceOffset as a side effect, and
     * turns each remaining char into a level with the same band-19 formula that computeLevels
     * uses.
     */
    public static float[] decodeLevels(String encoded)
    {
        int size = encoded.length();
        // 62 is the 54-char header plus at least 8 samples. Shorter strings give null.
        if (size < 62)
            return null;
        int index = 0;
        encoded.charAt(index++);
        silenceOffset = encoded.charAt(index++) * 100L;
        int[] min = new int[26];
        int[] max = new int[26];
        for (int i = 0; i < 26; i++)
            min[i] = encoded.charAt(index++);
        for (int i = 0; i < 26; i++)
            max[i] = encoded.charAt(index++);

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        float[] waveform = new float[size - index];
        float range = max[19] - min[19];
        int pos = 0;
        for (int i = index; i < size; i++) {
            char value = encoded.charAt(i);
            float s = Math.min(Math.max(value - min[19], 0), range) / range;
            waveform[pos++] = s * s;
        }
        return waveform;
    }

    /**
     * Tries a checked decode first and, if that is rejected, an unchecked one. notifyFailed is
     * sent only when neither path saves a result.
     */
    private void loadSong(long songId, String path)
    {
        path = new File(path).getAbsolutePath();
        decoder = null;
        try {
            // Any failure in create is swallowed and leaves decoder null, which selects the
            // fallback path.
            decoder = WaveformExtractor.create(path, null);
        } catch (Throwable ignored) {
        }
        boolean notify = true;
        if (decoder != null) {
            int m_duration = decoder.getBinCount();
            // Rejects too few bins for the duration. A duration of 300000 over 3000 bins gives
            // 100, which is above 77, so the first path is dropped.
            if (m_duration < 1 || (duration / m_duration) > 77L)
                decoder = null;
        }

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        if (decoder != null) {
            // Only this first path clears edge spikes. Its result is saved with approximate set to
            // true.
            clearEdgeSpikes();
            computeLevels();
            String s = encodeLevels();
            if (s != null) {
                saveAndBroadcast(songId, s, true);
                notify = false;
            }
        }
        if (decoder == null) {
            try {
                // The fallback calls create with the same arguments but skips the bin-ratio check
                // and clearEdgeSpikes. Its result is saved with approximate set to false.
                decoder = WaveformExtractor.create(path, null);
            } catch (Throwable ignored) {
            }
            if (decoder != null) {
                computeLevels();
                String s = encodeLevels();
                if (s != null) {
                    saveAndBroadcast(songId, s, false);
                    return;
                }
            }
        }
        if (notify)
            notifyFailed(songId);
    }

    /**
     * Finds trailing silence by averaging samples in bars of 200 duration units and walking back
     * from the end while each bar stays at or below minLevels[5].
     */
    private boolean computeSilence(int[] data, int count)
    {
        float barDur;
        int m_fix;
        long dur = 0;
        float f;
        silenceOffset = 0L;
        if (count < 1)
            return false;
        f = ((float) duration) / count;
        if (f < 1.0F)
            return false;
        barDur = 200;
        // m_fix is the number of samples per bar. A duration of 240000 over 12000 bins gives 20
        // per bin, so each bar covers 10 bins.
        m_fix = (int) (barDur / f);
        if (m_fix < 1)
            return false;

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        float thres = minLevels[5];
        float[] check = new float[(count / m_fix) + 1];

        for (int i = 0; i < check.length; i++) {
            float s = 0.0F;
            int n = 0;
            int start = (i * m_fix);
            int end = Math.min(start + m_fix, count);
            for (int j = start; j < end; j++) {
                s += data[j];
                n++;
            }
            check[i] = (s / n);
        }

        // empty buckets (NaN) also count as silence
        int st = check.length - 1;
        while (st >= 0 && !(check[st] > thres)) {
            dur += (long) barDur;
            st--;
        }

        // Only runs longer than 333 count, which means at least two bars. Ten quiet bars give
        // 2000, so with a duration of 240000 the offset is 238000, where the silence starts.
        if (dur > 333L) {
            dur = duration - dur;
            silenceOffset = dur;
        }
        return true;
    }

    /**
     * Zeroes values at or above 210 near each end of the array returned by getSamples. It does
     * nothing when the run at the head's start point reaches a third of the way in.
     */
    private void clearEdgeSpikes()
    {
        int size = decoder.getBinCount();
        int[] wave = decoder.getSamples();
        // two is the number of bins per 1000 duration units, and at least 11 such spans are
        // needed. For example, 3000 bins over 60000 gives 50, so the head scan starts at index 250
        // and stops at 1000.
        float bins = size / (duration / 1000.0F);
        int two = (int) bins;
        if (size < two * 11)
            return;

        // steps the shared state machine of ObjectStack
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int state = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0)
                    state = 2;
            } else if (code == 21 || code == -3) {
                if (code == 21)
                    rounds--;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else if (code == 7 || code == 2) {
                if (ObjectStack.getLevel() < 0)
                    state = 3;
                if (ObjectStack.getLevel() < -32)
                    state = 4;
            } else {
                rounds--;
            }
            ObjectStack.setLevel(state);
        }

        int high = 210;
        int s = two * 5;
        int e = size / 3;
        // If the start sample equals 210, s moves forward past the run. Reaching e returns without
        // touching either end.
        if (wave[s] == high)
            while ((s++ < e) && (wave[s] >= high)) {
            }
        if (s >= e)
            return;
        // Zeroes every index below s whose value is at least 210.
        while (s-- > 0)
            if (wave[s] >= high)
                wave[s] = 0;
        s = size - (two * 5);
        e = size - (size / 3);
        // Mirrors the head scan, walking back from size minus five spans toward two thirds of the
        // array.
        if (wave[s] == high)
            while ((s-- > e) && (wave[s] >= high)) {
            }
        if (s <= e)
            return;
        // Zeroes every index after s, up to the last one, whose value is at least 210.
        while (s++ < size - 1) {
            if (wave[s] >= high)
                wave[s] = 0;
        }
    }

    /**
     * Moves the request to the top of the queue. Only the call that finds the queue empty starts
     * a thread.
     */
    private void enqueue(LoadRequest song)
    {
        ObjectStack queue = mRequestQueue;
        synchronized (queue) {
            boolean wasEmpty = queue.isEmpty();
            queue.moveToTop(song);

            if (wasEmpty) {
                new Thread(worker).start();
            }
        }
    }

    private void notifyFailed(long songId)
    {
        Intent intent = buildIntent(1, songId);
        App.sendLocalBroadcast(intent);
    }

    /**
     * Action 0 marks a saved summary and 1 a failure. song_id lets receivers match the broadcast
     * to their song.
     */
    private Intent buildIntent(int action, long songId)
    {
        return new Intent(WaveformLoader.intentAction).putExtra("sa", action).putExtra("song_id", songId);
    }

    private void saveAndBroadcast(long songId, String s, boolean approximate)
    {
        // The stored flag is 0 for a first-path result and 1 for a fallback result, matching the
        // song_pr extra.
        PlaylistDb.getInstance(appContext).storeValue(songId, s, approximate ? 0 : 1);
        Intent intent = buildIntent(0, songId);
        intent = intent.putExtra("song_data", s).putExtra("song_pr", approximate);
        App.sendLocalBroadcast(intent);
    }

    public static boolean isValid(String s)
    {
        // A first char of 1 is the marker that encodeLevels writes. A stored value without it
        // makes loadLevels start a fresh load.
        return s != null && s.length() > 0 && 1 == s.charAt(0);
    }


    /**
     * Returns stored levels at once, or returns null after starting a background load whose result
     * arrives by broadcast. Songs with rowId 0 or less are neither looked up nor loaded.
     */
    public static float[] loadLevels(Context context, Trip song)
    {
        if (song.rowId > 0L) {
            String value = PlaylistDb.getInstance(context).getStoredValue(song.rowId);
            if (isValid(value)) {
                return decodeLevels(value);
            }
            // The instance is not kept. The worker thread it starts holds it while the queue
            // drains.
            new WaveformLoader(context, song);
        }
        return null;
    }
}
