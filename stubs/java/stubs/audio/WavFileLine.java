// Stand-in for an audio output device: one playback line of WavFileMixer. It plays in real time:
// write blocks while the line's buffer (half a second unless asked otherwise) is full, and the
// position moves at the format's frame rate while the line is started. What has been played, with
// the master gain applied to 16-bit signed PCM, goes to
// audio-0001.wav, audio-0002.wav, ... in the folder named by the system property stubs.audio.dir,
// else <user.dir>/audio. The file is written when the line is drained, stopped, flushed or closed;
// flushed or closed-off audio was never played, so it is not in the file.
package stubs.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

final class WavFileLine implements SourceDataLine {
    private static int fileCounter;

    private final WavFileMixer mixer;
    private final DataLine.Info info;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
            -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    /**
     * Pan is accepted but never applied to the saved audio.
     */
    private final FloatControl pan = new FloatControl(FloatControl.Type.PAN,
            -1f, 1f, 1f / 64, -1, 0f, "") {};

    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    // Bumped by stop, flush and close, which end a blocked write or drain.
    private int epoch;
    // Every byte written since open (gain applied); the first `written` bytes are queued or played.
    private byte[] data = new byte[0];
    private int written;
    // Bytes played up to markNanos; while running, playback moves on from there at the frame rate.
    private int played;
    private long markNanos;
    private int saved;
    private Path file;

    WavFileLine(WavFileMixer mixer, DataLine.Info info, AudioFormat format) {
        this.mixer = mixer;
        this.info = info;
        this.format = format;
    }

    @Override
    public void open() {
        open(format);
    }

    @Override
    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        if (!mixer.isLineSupported(new DataLine.Info(SourceDataLine.class, format))
                || format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        synchronized (this) {
            if (open) return;
            int frameSize = format.getFrameSize();
            int size = bufferSize > 0 ? bufferSize : Math.round(format.getFrameRate() / 2) * frameSize;
            this.format = format;
            this.bufferSize = Math.max(frameSize, size - size % frameSize);
            data = new byte[0];
            written = played = saved = 0;
            file = null;
            markNanos = System.nanoTime();
            open = true;
            mixer.lineOpened(this);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) return;
            mark();
            written = played;
            save();
            open = running = false;
            epoch++;
            notifyAll();
            mixer.lineClosed(this);
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) return;
            mark();
            running = true;
            notifyAll();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) return;
            mark();
            running = false;
            epoch++;
            notifyAll();
            save();
        }
    }

    @Override
    public synchronized void flush() {
        if (!open) return;
        mark();
        written = played;
        epoch++;
        notifyAll();
        save();
    }

    @Override
    public synchronized void drain() {
        int started = epoch;
        while (open && epoch == started && queued() > 0) {
            if (!pause(running ? queued() * 1000L / format.getFrameSize() / (long) format.getFrameRate() + 1 : 0)) break;
        }
        save();
    }

    @Override
    public int write(byte[] b, int off, int len) {
        if (len < 0 || len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("Write of " + len + " bytes is not a whole number of frames");
        }
        synchronized (this) {
            if (!open) throw new IllegalStateException("Line is not open");
            int started = epoch;
            int done = 0;
            while (true) {
                int count = Math.min(bufferSize - queued(), len - done);
                if (count > 0) {
                    append(b, off + done, count);
                    done += count;
                }
                if (done == len || epoch != started || !pause(running ? 5 : 0)) return done;
            }
        }
    }

    @Override public synchronized int available() { return open ? bufferSize - queued() : 0; }
    @Override public synchronized boolean isActive() { return running && queued() > 0; }
    @Override public synchronized boolean isRunning() { return running; }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public synchronized int getBufferSize() { return bufferSize; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getLongFramePosition() { mark(); return played / format.getFrameSize(); }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000.0 / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }

    @Override public Control[] getControls() { return new Control[] { gain, pan }; }
    @Override public boolean isControlSupported(Control.Type control) { return control == gain.getType() || control == pan.getType(); }

    @Override
    public Control getControl(Control.Type control) {
        if (control == gain.getType()) return gain;
        if (control == pan.getType()) return pan;
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * Listeners are ignored; Java Sound lines report open, close, start and stop to them.
     */
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}

    /** Bytes written and not yet played. */
    private int queued() {
        mark();
        return written - played;
    }

    /** Moves the play position on to now; playback that ran out of data waits at its end. */
    private void mark() {
        long now = System.nanoTime();
        if (running) {
            int frameSize = format.getFrameSize();
            long frames = (long) ((now - markNanos) * (double) format.getFrameRate() / 1e9);
            if (frames < (written - played) / frameSize) {
                played += (int) frames * frameSize;
                markNanos += (long) (frames * 1e9 / format.getFrameRate());
                return;
            }
            played = written;
        }
        markNanos = now;
    }

    /** Waits up to the given milliseconds (0: until woken); false when the thread is interrupted. */
    private boolean pause(long millis) {
        try {
            wait(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void append(byte[] b, int off, int len) {
        if (written + len > data.length) data = Arrays.copyOf(data, Math.max(written + len, data.length * 2));
        System.arraycopy(b, off, data, written, len);
        float volume = (float) Math.pow(10, gain.getValue() / 20);
        if (volume != 1f && format.getSampleSizeInBits() == 16 && AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            boolean bigEndian = format.isBigEndian();
            for (int i = written; i + 2 <= written + len; i += 2) {
                int high = bigEndian ? i : i + 1;
                int low = bigEndian ? i + 1 : i;
                int value = Math.max(-32768, Math.min(32767, Math.round((data[high] << 8 | data[low] & 0xff) * volume)));
                data[high] = (byte) (value >> 8);
                data[low] = (byte) value;
            }
        }
        written += len;
    }

    /** Writes what has been played so far to this line's file, when there is more than last time. */
    private void save() {
        mark();
        if (played <= saved) return;
        int frames = played / format.getFrameSize();
        try {
            if (file == null) file = nextFile();
            Path part = file.resolveSibling(file.getFileName() + ".part");
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data, 0, played), format, frames),
                    AudioFileFormat.Type.WAVE, part.toFile());
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            saved = played;
            System.out.printf("[audio] %s: %.3f s, %s%n", file, frames / format.getFrameRate(), format);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[audio] could not write " + file + ": " + e);
        }
    }

    private static synchronized Path nextFile() throws IOException {
        String folder = System.getProperty("stubs.audio.dir");
        Path dir = Files.createDirectories(folder != null ? Path.of(folder) : Path.of(System.getProperty("user.dir"), "audio"));
        Path next;
        do {
            next = dir.resolve(String.format("audio-%04d.wav", ++fileCounter));
        } while (Files.exists(next));
        return next;
    }
}
