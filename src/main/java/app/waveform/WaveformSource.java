/*
 * Read-only view of a computed waveform: its per-bin peak values and how many bins there are.
 */
package app.waveform;

public interface WaveformSource {
    int[] getSamples();

    int getBinCount();
}
