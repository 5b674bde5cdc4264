package ch.garnefen.watson.views.menu;

/**
 * Implemented by the menu controller; lets its panels close themselves. The completion handler
 * runs once the panel is closed and may be null.
 */
public interface WaMenuDelegate {
    public void closeTagMenu(Runnable completionHandler);
    public void closeDashBoard(Runnable completionHandler);
    public void closeFanCorner(Runnable completionHandler);
}
