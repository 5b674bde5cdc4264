package ch.dordario.apgconnect.networking;

/**
 * Marks the classes whose field names are the JSON keys sent to and read from the server, so a
 * ProGuard keep rule can keep those fields unrenamed.
 */
public interface ProguardVisible {
}
