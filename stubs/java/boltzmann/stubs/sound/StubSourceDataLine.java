// Stand-in for a sound device (this machine has none); for tests and trials only, not part of the product.
package boltzmann.stubs.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A source line that "plays" its buffer at the frame rate of its format, so writers are paced as by
 * a real device. The audio is discarded, or written to the WAV file named by the system property
 * {@value #FILE_PROPERTY} (by one open line at a time; the file is started anew on each open).
 */
final class StubSourceDataLine extends NoControlsLine implements SourceDataLine {

    static final String FILE_PROPERTY = "boltzmann.audio.file";

    /** The open line that writes the file, or null. */
    private static StubSourceDataLine fileOwner;

    private final StubMixer mixer;
    private final DataLine.Info info;

    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private int bufferSize = 44100 * 4 / 2; // bytes; half a second of the default format
    private boolean open;
    private boolean running;
    /** Bumped by stop, flush and close, so that a blocked write or drain returns. */
    private long generation;
    private long writtenFrames;
    /** Frames played up to baseNanos; while running, playing continues at the frame rate from there. */
    private long playedBase;
    private long baseNanos;
    private WavFile wav;

    StubSourceDataLine(StubMixer mixer, DataLine.Info info) {
        this.mixer = mixer;
        this.info = info;
    }

    private long playedFrames() {
        if (!running) {
            return playedBase;
        }
        long now = System.nanoTime();
        // The position is derived from the clock rather than read from hardware, as a real line's
        // would be. For example, at 44100 frames per second, 0.5 s after start gives 22050 frames,
        // capped at the frames written.
        long played = playedBase + (long) ((now - baseNanos) * (double) format.getFrameRate() / 1e9);
        if (played >= writtenFrames) {
            // The buffer ran empty: the device waits for data from here on.
            playedBase = writtenFrames;
            baseNanos = now;
            return writtenFrames;
        }
        return played;
    }

    // --- SourceDataLine ---

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            throw new IllegalStateException("Line is already open");
        }
        int frameSize = format.getFrameSize();
        if (!StubMixer.isSupported(format) || format.getSampleSizeInBits() <= 0 || format.getChannels() <= 0
                || format.getFrameRate() <= 0 || format.getSampleRate() <= 0
                || frameSize != format.getChannels() * format.getSampleSizeInBits() / 8) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        if (bufferSize <= 0) {
            // When no size is given, the default is half a second of frames rather than a size the
            // device chooses. For 44.1 kHz 16-bit stereo that is 4 × 22050 = 88200 bytes.
            bufferSize = frameSize * Math.max(1, (int) (format.getFrameRate() / 2));
        }
        this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
        this.format = format;
        String path = System.getProperty(FILE_PROPERTY);
        synchronized (StubSourceDataLine.class) {
            if (path != null && !path.isEmpty() && fileOwner == null) {
                try {
                    wav = new WavFile(path, format);
                } catch (IOException e) {
                    LineUnavailableException failure = new LineUnavailableException(
                            "Cannot write " + FILE_PROPERTY + "=" + path + ": " + e);
                    failure.initCause(e);
                    throw failure;
                }
                fileOwner = this;
            }
        }
        writtenFrames = 0;
        playedBase = 0;
        running = false;
        open = true;
        mixer.lineOpened(this);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off=" + off + ", len=" + len + ", length=" + b.length);
        }
        long myGeneration = generation;
        int done = 0;
        while (open && done < len && myGeneration == generation) {
            int free = (int) (bufferSize - (writtenFrames - playedFrames()) * frameSize);
            int n = Math.min(free, len - done);
            if (n > 0) {
                record(b, off + done, n);
                writtenFrames += n / frameSize;
                done += n;
                continue;
            }
            // Sleep until the space needed (at most a full buffer) has been played, or stop/flush/close.
            long missingFrames = (Math.min(len - done, bufferSize) - free) / frameSize;
            long millis = running ? 1 + (long) (missingFrames * 1000 / format.getFrameRate()) : 100;
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done;
    }

    private void record(byte[] b, int off, int len) {
        if (wav == null) {
            return;
        }
        try {
            wav.write(b, off, len);
        } catch (IOException e) {
            System.err.println("Stub sound device: stopped writing " + FILE_PROPERTY + ": " + e);
            closeFile();
        }
    }

    private void closeFile() {
        if (wav != null) {
            try {
                wav.close();
            } catch (IOException e) {
                System.err.println("Stub sound device: " + e);
            }
            wav = null;
        }
        synchronized (StubSourceDataLine.class) {
            if (fileOwner == this) {
                fileOwner = null;
            }
        }
    }

    // --- DataLine ---

    @Override
    public synchronized void drain() {
        long myGeneration = generation;
        while (open && running && myGeneration == generation && playedFrames() < writtenFrames) {
            long millis = 1 + (long) ((writtenFrames - playedFrames()) * 1000 / format.getFrameRate());
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (!open) {
            return;
        }
        long played = playedFrames();
        long dropped = writtenFrames - played;
        writtenFrames = played;
        if (wav != null && dropped > 0) {
            try {
                wav.dropLast(dropped * format.getFrameSize());
            } catch (IOException e) {
                System.err.println("Stub sound device: stopped writing " + FILE_PROPERTY + ": " + e);
                closeFile();
            }
        }
        generation++;
        notifyAll();
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            baseNanos = System.nanoTime();
            running = true;
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            playedBase = playedFrames();
            running = false;
        }
        generation++;
        notifyAll();
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running && playedFrames() < writtenFrames;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public synchronized int available() {
        return open ? (int) (bufferSize - (writtenFrames - playedFrames()) * format.getFrameSize()) : 0;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return playedFrames();
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return (long) (playedFrames() * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    // --- Line ---

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public void open() throws LineUnavailableException {
        synchronized (this) {
            if (open) {
                return;
            }
        }
        // With no format given, the line reopens with the format and buffer size it last had,
        // rather than a device's default. Before any open, that is 44.1 kHz 16-bit signed
        // little-endian stereo with a half-second buffer.
        open(format, bufferSize);
    }

    @Override
    public synchronized void close() {
        if (!open) {
            return;
        }
        if (running) {
            playedBase = playedFrames();
            running = false;
        }
        open = false;
        generation++;
        notifyAll();
        closeFile();
        mixer.lineClosed(this);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }
}
