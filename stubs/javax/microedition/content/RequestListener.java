package javax.microedition.content;

public interface RequestListener {
}
