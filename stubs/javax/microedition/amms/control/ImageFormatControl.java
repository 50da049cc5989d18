package javax.microedition.amms.control;

public interface ImageFormatControl {
}
