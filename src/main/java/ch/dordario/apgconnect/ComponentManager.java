/*
 * Lifecycle callbacks the SDK manager fans out to each registered component.
 */
package ch.dordario.apgconnect;

interface ComponentManager {
    void onPermissionChanged();
    void onInitialize();
    void onForeground();
    void onBackground();
}
