package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.ImageFormatControl: the output format of an image
 * MediaProcessor. Only the members ImageResizer calls.
 */
public interface ImageFormatControl extends Control {

    /** Sets the output format, e.g. "image/jpeg". */
    void setFormat(String format);

    /** Sets an integer parameter such as "quality" (1..100); returns the value set. */
    int setParameter(String parameter, int value);
}
