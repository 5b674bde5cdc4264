/*
 * Lets a converted model receive a background flag after it is built.
 */
package ch.dordario.apgconnect.beacon.adapter;

public interface BackgroundSettable {
    void setBackground(boolean background);
}
