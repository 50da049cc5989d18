/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ActionNameMap, which no registry serves:
 * the localized names of a handler's actions for one locale.
 */
package javax.microedition.content;

public class ActionNameMap {

    public ActionNameMap(String[] actions, String[] actionnames, String locale) {
        if (actions.length == 0 || actions.length != actionnames.length || locale.length() == 0) {
            throw new IllegalArgumentException("actions and names must be non-empty and of one length");
        }
    }
}
