// Stand-in for an audio output device: a mixer with any number of PCM playback lines, each of
// which writes what it plays to a numbered WAV file (see WavFileLine).
package stubs.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class WavFileMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("WAV file output", "stubs",
            "Plays each line into a numbered WAV file", "1.0") {};
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44_100f, 16, 2, true, false);
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ANY, ANY, ANY, ANY, ANY, true) }, ANY, ANY);

    private final List<Line> openLines = new CopyOnWriteArrayList<>();

    void lineOpened(Line line) { openLines.add(line); }
    void lineClosed(Line line) { openLines.remove(line); }

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE_INFO }; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
    @Override public Line[] getSourceLines() { return openLines.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
        // The line takes the first requested format with a positive frame size, frame rate and
        // channel count, else 44.1 kHz, 16-bit, stereo, signed little-endian PCM.
        AudioFormat format = DEFAULT_FORMAT;
        if (info instanceof DataLine.Info dataInfo) {
            for (AudioFormat wanted : dataInfo.getFormats()) {
                if (wanted.getFrameSize() > 0 && wanted.getFrameRate() > 0 && wanted.getChannels() > 0) {
                    format = wanted;
                    break;
                }
            }
        }
        return new WavFileLine(this, LINE_INFO, format);
    }

    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Synchronization not supported"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // The mixer itself is always open; its lines are opened one by one.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    /**
     * There are no mixer-level controls; gain and pan exist only on each line.
     */
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("Unsupported control type: " + control); }
    /**
     * Listeners are discarded, so unlike the Line contract no OPEN or CLOSE events ever reach
     * them.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
