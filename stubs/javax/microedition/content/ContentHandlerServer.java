package javax.microedition.content;

public class ContentHandlerServer {
}
