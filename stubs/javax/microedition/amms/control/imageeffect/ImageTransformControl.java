package javax.microedition.amms.control.imageeffect;

public interface ImageTransformControl {
}
