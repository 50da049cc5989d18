package javax.microedition.content;

public class ContentHandlerException {
}
