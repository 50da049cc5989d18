package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for MMAPI (JSR-135) javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks.
 * Only the members VideoCanvas calls. MicroEmulator's players answer no VideoControl, so nothing implements it here.
 */
public interface VideoControl extends Control {

    /** Display mode: the video is drawn straight onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayLocation(int x, int y);

    int getSourceWidth();

    int getSourceHeight();
}
