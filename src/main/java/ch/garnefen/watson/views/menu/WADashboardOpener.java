/*
 * Callback contract for anything that can open the dashboard on request.
 */
package ch.garnefen.watson.views.menu;

public interface WADashboardOpener {
    public void openDashBoard();
}
