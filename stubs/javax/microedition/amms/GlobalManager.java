package javax.microedition.amms;

public class GlobalManager {
}
