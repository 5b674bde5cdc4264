/*
 * Abstract Runnable exposing a public request field that subclasses can read when run.
 */
package ch.garnefen.watson.util;

public abstract class WAResultBlock2 implements Runnable {

    public AMServiceRequest2.VoRequest request;
}
