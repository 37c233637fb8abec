/*
 * Decodes the first audio track of a file to 16-bit PCM with MediaExtractor and MediaCodec, then
 * reduces it to one peak per bin of 1024 frames. create checks that the file exists and runs the
 * whole decode on the calling thread before returning. Decoded bytes accumulate in pcmBuffer and
 * are read back as little-endian shorts. They are scanned once to fill peaks, which getSamples and
 * getBinCount expose through WaveformSource.
 */
package app.waveform;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class WaveformExtractor implements WaveformSource {
    private static final int DEFAULT_BIN_SIZE = 1024;
    private File sourceFile = null;
    /**
     * Holds one value per bin: the square root of the loudest channel-averaged frame in that bin.
     */
    private int[] peaks;
    private int binCount;
    private int channelCount;
    /**
     * File length as an int, used only to estimate how much PCM the whole file will decode to.
     */
    private int fileSize;
    private ByteBuffer pcmBuffer;
    private int sampleCount;
    private int sampleRate;
    private ShortBuffer samples;

    private WaveformExtractor() {
    }

    private void decode(File file) throws ExtractionException, IOException {
        MediaExtractor extractor = new MediaExtractor();
        sourceFile = file;
        fileSize = (int) sourceFile.length();

        extractor.setDataSource(sourceFile.getPath());

        int trackCount = extractor.getTrackCount();
        int targetTrack = 0;
        MediaFormat format = null;
        // Selects the first track whose MIME type starts with audio/ and leaves format set to that
        // track's format.
        for (; targetTrack < trackCount; targetTrack++) {
            format = extractor.getTrackFormat(targetTrack);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(targetTrack);
                break;
            }
        }
        // Finishing the loop without a break means there is no audio track, which includes a file
        // with no tracks. The extractor is released before throwing.
        if (targetTrack == trackCount) {
            extractor.release();
            throw new ExtractionException("No audio track found in " + sourceFile);
        }

        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Expected frame count from the duration in microseconds, rounded. For example,
        // 180,000,000 µs at 44,100 Hz gives 7,938,000. Decoding stops once that many frames are
        // buffered.
        final int expectedSamples = (int) ((format.getLong(MediaFormat.KEY_DURATION) / 1E6f * sampleRate) + 0.5f);

        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(format, null, null, 0);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        pcmBuffer = ByteBuffer.allocate(1024 * 1024);

        decoder.start();

        byte[] buffer = null;
        int iterationsWithNoData = 0;
        boolean inputEos = false, justStarted = true;
        int bytesRead = 0;
        while (true) {
            int inputBufferIndex = decoder.dequeueInputBuffer(100);
            if (!inputEos && inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferIndex);
                int len = extractor.readSampleData(inputBuffer, 0);
                // For audio/mp4a-latm, a first sample of exactly 2 bytes is skipped without being
                // queued to the decoder, though its length still counts toward bytesRead.
                if (justStarted && mime.equals("audio/mp4a-latm") && len == 2) {
                    extractor.advance();
                    bytesRead += len;
                    justStarted = false;
                } else {
                    if (len < 0) {
                        // A negative length means the extractor has no more samples; an empty
                        // buffer with the end-of-stream flag tells the decoder to drain.
                        decoder.queueInputBuffer(inputBufferIndex, 0, 0, -1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                    } else {
                        decoder.queueInputBuffer(inputBufferIndex, 0, len, extractor.getSampleTime(), 0);
                        extractor.advance();
                        bytesRead += len;
                    }
                    justStarted = false;
                }
            }

            int outputBufferIndex = decoder.dequeueOutputBuffer(info, 100);
            if (outputBufferIndex >= 0) {
                if (info.size > 0) {
                    // The copy array is reused and grown only when a chunk is larger than any
                    // before it.
                    if (buffer == null || buffer.length < info.size) {
                        buffer = new byte[info.size];
                    }
                    ByteBuffer outputBuffer = decoder.getOutputBuffer(outputBufferIndex);
                    outputBuffer.get(buffer, 0, info.size);
                    outputBuffer.clear();

                    if (pcmBuffer.remaining() < info.size) {
                        int position = pcmBuffer.position();

                        // Scales the bytes decoded so far by file size over compressed bytes read,
                        // plus 20%. For example, 10,000,000 bytes decoded after reading 1,500,000
                        // of a 6,000,000-byte file gives ratio 4 and a size of 48,000,000.
                        double posRatio = fileSize * 1.0 / bytesRead;
                        int newSize = (int) (position * posRatio * 1.2d);

                        // Raises the size to at least the current chunk plus 5 MiB past the
                        // current position.
                        if (newSize - position < info.size + 5 * (1024 * 1024)) {
                            newSize = position + info.size + 5 * (1024 * 1024);
                        }

                        ByteBuffer newDecodedBytes = null;
                        int tries = 10;

                        // Retries the same size up to ten times, catching OutOfMemoryError each
                        // time.
                        while (newDecodedBytes == null && tries > 0) {
                            try {
                                newDecodedBytes = ByteBuffer.allocate(newSize);
                            } catch (OutOfMemoryError oome) {
                                tries--;
                            }
                        }

                        // Keep what was decoded so far when no larger buffer can be allocated
                        if (newDecodedBytes == null) {
                            break;
                        }

                        // Rewind sets position 0 while the limit is still the capacity, so the
                        // whole old buffer is copied. The position is then restored to the end of
                        // the decoded data.
                        pcmBuffer.rewind();
                        newDecodedBytes.put(pcmBuffer);
                        pcmBuffer = newDecodedBytes;
                        pcmBuffer.position(position);
                    }

                    pcmBuffer.put(buffer, 0, info.size);
                }
                decoder.releaseOutputBuffer(outputBufferIndex, false);
            }

            // info keeps the flags of the last dequeued output, so this ends the loop once the
            // decoder signals end of stream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }

            // A frame takes 2 × channelCount bytes; the loop stops when at least the expected
            // frame count is decoded.
            if (pcmBuffer.position() / (2 * channelCount) >= expectedSamples) {
                break;
            }

            // Counts consecutive rounds in which neither side had a buffer ready, sleeping 7 ms
            // each. More than 100 in a row releases both objects and throws, and any progress
            // resets the count.
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER && outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                }
                iterationsWithNoData++;
                if (iterationsWithNoData > 100) {
                    extractor.release();
                    decoder.stop();
                    decoder.release();
                    throw new ExtractionException("Unexpected behaviour...");
                }
            } else {
                iterationsWithNoData = 0;
            }
        }

        // Decoded bytes divided by 2 bytes per sample per channel gives the frame count. The
        // buffer is then viewed from the start as little-endian 16-bit samples.
        sampleCount = pcmBuffer.position() / (channelCount * 2);
        pcmBuffer.rewind();
        pcmBuffer.order(ByteOrder.LITTLE_ENDIAN);
        samples = pcmBuffer.asShortBuffer();

        extractor.release();

        decoder.stop();
        decoder.release();

        final int readBinSize = getBinSize();
        // Ceiling division: 7,938,000 frames / 1024 = 7751 with 976 left over, so there are 7752
        // bins and the last one is partial.
        binCount = (sampleCount / readBinSize);

        if ((sampleCount % readBinSize) != 0) {
            binCount++;
        }

        peaks = new int[binCount];

        for (int bin = 0; bin < binCount; bin++) {
            // Starts below any possible gain. Each bin scans at least one frame and gains are
            // never negative, so it ends at 0 or above and the square root is defined.
            int frameGain = -1;

            for (int i = 0; i < readBinSize; i++) {
                int gain = 0;

                for (int j = 0; j < channelCount; j++) {
                    // Stops reading at the buffer's end. Past the decoded frames the buffer holds
                    // zeros from allocation, which cannot raise a peak.
                    if (samples.remaining() > 0) {
                        gain += Math.abs(samples.get());
                    }
                }

                // Integer mean of absolute values across channels: a stereo frame of 1000 and
                // -3000 gives 2000.
                gain /= channelCount;

                if (frameGain < gain) {
                    frameGain = gain;
                }
            }

            // The square root compresses the range: a peak of 2000 gives 44, and full scale 32768
            // gives 181.
            peaks[bin] = (int) Math.sqrt(frameGain);
        }

        samples.rewind();
    }

    public static WaveformSource create(String source, Listener listener) throws ExtractionException, IOException {
        File inputFile = new File(source);

        if (!inputFile.exists()) {
            // A missing file fails before any decoder is created.
            throw new FileNotFoundException(source);
        }
        WaveformExtractor instance = new WaveformExtractor();
        instance.attachListener(listener);
        instance.decode(inputFile);
        return instance;
    }

    private void attachListener(Listener listener) {

    }

    @Override
    public int[] getSamples() {
        // Returns the internal array itself, not a copy.
        return peaks;
    }

    @Override
    public int getBinCount() {
        return binCount;
    }

    public int getBinSize() {
        return DEFAULT_BIN_SIZE;
    }

    public interface Listener {

    }

    /**
     * Thrown when the file has no audio track or when the codec stops making progress.
     */
    public static class ExtractionException extends Exception {
        public ExtractionException(String message) {
            super(message);
        }
    }
}
