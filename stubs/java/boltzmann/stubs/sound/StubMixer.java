// Stand-in for a sound device (this machine has none); for tests and trials only, not part of the product.
package boltzmann.stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** A mixer whose only lines are {@link StubSourceDataLine}s; it has no target lines and no controls. */
final class StubMixer extends NoControlsLine implements Mixer {

    private static final Mixer.Info INFO = new Mixer.Info("Boltzmann stub sound device", "boltzmann",
            "Stand-in sound device: discards audio or writes it to the WAV file named by "
                    + StubSourceDataLine.FILE_PROPERTY, "1.0") { };

    private final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, advertisedFormats(),
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private final List<Line> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    /** Integer PCM of 8, 16, 24 or 32 bits, either byte order, any rate and channel count. */
    private static AudioFormat[] advertisedFormats() {
        int any = AudioSystem.NOT_SPECIFIED;
        List<AudioFormat> formats = new ArrayList<>();
        for (AudioFormat.Encoding encoding
                : new AudioFormat.Encoding[] { AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED }) {
            for (int bits = 8; bits <= 32; bits += 8) {
                formats.add(new AudioFormat(encoding, any, bits, any, any, any, false));
                formats.add(new AudioFormat(encoding, any, bits, any, any, any, true));
            }
        }
        return formats.toArray(new AudioFormat[0]);
    }

    /** True for the formats {@link StubSourceDataLine} can take; unspecified fields are allowed here. */
    static boolean isSupported(AudioFormat format) {
        int bits = format.getSampleSizeInBits();
        return (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                        || format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
                && (bits == AudioSystem.NOT_SPECIFIED || (bits % 8 == 0 && bits >= 8 && bits <= 32));
    }

    void lineOpened(Line line) {
        openLines.add(line);
        open = true;
    }

    void lineClosed(Line line) {
        openLines.remove(line);
    }

    // --- Mixer ---

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { sourceInfo };
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        if (info == null || !info.getLineClass().isAssignableFrom(StubSourceDataLine.class)) {
            return false;
        }
        if (info instanceof DataLine.Info) {
            for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                if (!isSupported(format)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new StubSourceDataLine(this, sourceInfo);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    // --- Line (the mixer itself) ---

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        // Only a flag is set and no device is reserved, so this open never throws
        // LineUnavailableException, which a real mixer's open may throw.
        open = true;
    }

    @Override
    public void close() {
        for (Line line : openLines) {
            line.close();
        }
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
