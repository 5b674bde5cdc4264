package ch.garnefen.watson;

import ch.garnefen.watson.util.WAEnvironment;

/**
 * The backend this build talks to. A store build uses the store backend, which needs no HTTP
 * basic authentication.
 */
public class RemoteEnvironment {
    public enum Type {
        DEVELOPMENT,
        STAGING,
        LIVE,
        STORE
    }

    public static final Type TYPE = Type.STORE;

    public static final WAEnvironment ENVIRONMENT = WAEnvironment.ENV_STORE;

    public static final String HTTP_AUTH_USER = "";

    public static final String HTTP_AUTH_PASSWORD = "";
}
