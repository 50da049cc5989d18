package javax.microedition.content;

public class ActionNameMap {
}
