/*
 * Receives the user ID each time the stored value is reloaded after a change.
 */
package ch.dordario.apgconnect.storage;

public interface UserIdListener {
    void newUserID(String newID);
}
