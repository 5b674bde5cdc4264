package ch.garnefen.watson;

/**
 * The kind of build: DEBUG selects the "debug" values of the settings and the debug behaviour,
 * RELEASE everything a shipped app does.
 */
public class Environment {
    public enum Type {
        DEBUG,
        RELEASE
    }

    public static final Type TYPE = Type.RELEASE;
}
