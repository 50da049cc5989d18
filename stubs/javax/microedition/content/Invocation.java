package javax.microedition.content;

public class Invocation {
}
