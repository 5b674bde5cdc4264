/*
 * Receives a freshly read configuration whenever its stored entry changes.
 */
package ch.dordario.apgconnect.storage;

import ch.dordario.apgconnect.config.ScanModeSource;

public interface ValueListener<T extends ScanModeSource> {
    void onChanged(T newValue);
}
