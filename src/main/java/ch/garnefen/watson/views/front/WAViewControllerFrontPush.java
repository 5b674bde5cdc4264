/*
 * Declares a subclass of WAViewControllerFront that adds no members of its own.
 */
package ch.garnefen.watson.views.front;

public class WAViewControllerFrontPush extends WAViewControllerFront {
}
