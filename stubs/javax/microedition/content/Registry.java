package javax.microedition.content;

public class Registry {
}
