package javax.microedition.amms;

public class MediaProcessor {
}
