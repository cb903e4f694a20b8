// Stand-in for a sound device (this machine has none); for tests and trials only, not part of the product.
package boltzmann.stubs.sound;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

/**
 * A PCM WAV file whose header sizes are brought up to date after every change, so the file is valid
 * at any time. Samples are converted to WAV's layout: little-endian, 8-bit unsigned, wider signed.
 */
final class WavFile implements Closeable {

    private static final int HEADER_SIZE = 44;

    private final RandomAccessFile file;
    private final int bytesPerSample;
    private final boolean swapBytes;
    private final boolean flipSign;
    private byte[] scratch = new byte[0];
    private long dataSize;

    WavFile(String path, AudioFormat format) throws IOException {
        bytesPerSample = format.getSampleSizeInBits() / 8;
        swapBytes = format.isBigEndian() && bytesPerSample > 1;
        boolean signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
        flipSign = (bytesPerSample == 1) == signed;
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        int channels = format.getChannels();
        int rate = Math.round(format.getSampleRate());
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(HEADER_SIZE - 8).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1) // PCM
                .putShort((short) channels)
                .putInt(rate)
                .putInt(rate * channels * bytesPerSample)
                .putShort((short) (channels * bytesPerSample))
                .putShort((short) (bytesPerSample * 8));
        header.put("data".getBytes("US-ASCII")).putInt(0);
        file.write(header.array());
    }

    void write(byte[] b, int off, int len) throws IOException {
        if (swapBytes || flipSign) {
            if (scratch.length < len) {
                scratch = new byte[len];
            }
            for (int s = 0; s + bytesPerSample <= len; s += bytesPerSample) {
                for (int i = 0; i < bytesPerSample; i++) {
                    scratch[s + i] = b[off + s + (swapBytes ? bytesPerSample - 1 - i : i)];
                }
                if (flipSign) {
                    scratch[s + bytesPerSample - 1] ^= (byte) 0x80; // most significant byte
                }
            }
            b = scratch;
            off = 0;
        }
        file.seek(HEADER_SIZE + dataSize);
        file.write(b, off, len);
        dataSize += len;
        writeSizes();
    }

    /** Removes the last {@code bytes} bytes of audio (used when the line is flushed). */
    void dropLast(long bytes) throws IOException {
        dataSize = Math.max(0, dataSize - bytes);
        file.setLength(HEADER_SIZE + dataSize);
        writeSizes();
    }

    private void writeSizes() throws IOException {
        file.seek(4);
        file.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + dataSize)));
        file.seek(HEADER_SIZE - 4);
        file.writeInt(Integer.reverseBytes((int) dataSize));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
