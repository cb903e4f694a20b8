// Stand-in for a sound device (this machine has none); for tests and trials only, not part of the product.
package boltzmann.stubs.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/**
 * What the stand-in's mixer and line share: they have no controls and send no events.
 */
abstract class NoControlsLine implements Line {

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls: " + control);
    }

    /**
     * Real lines tell their listeners of OPEN, CLOSE, START and STOP events.
     */
    @Override
    public void addLineListener(LineListener listener) {
        // No events are sent.
    }

    @Override
    public void removeLineListener(LineListener listener) {
        // No events are sent.
    }
}
