package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.imageeffect.ImageTransformControl: scales (and turns)
 * the image of a MediaProcessor. Only the members ImageResizer calls.
 */
public interface ImageTransformControl extends Control {

    /** Turns the effect on or off. */
    void setEnabled(boolean enable);

    /** Whether the effect must be applied rather than dropped when short of resources. */
    void setEnforced(boolean enforced);

    /** Target size in pixels (0 keeps the source's) and clockwise rotation in degrees, a multiple of 90. */
    void setTargetSize(int width, int height, int rotation);
}
