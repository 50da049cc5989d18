package javax.microedition.media.control;

public interface VideoControl {
}
