// Stand-in for a sound device (this machine has none); for tests and trials only, not part of the product.
package boltzmann.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Offers the single {@link StubMixer} to {@code javax.sound.sampled.AudioSystem}. */
public class StubMixerProvider extends MixerProvider {

    private static final StubMixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported by this provider: " + info);
    }
}
