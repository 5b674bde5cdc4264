package ch.garnefen.watson.util;

/**
 * watson environment.
 */
public enum WAEnvironment {

    /**
     * Development.
     */
    ENV_DEVELOPMENT,

    /**
     * Staging.
     */
    ENV_STAGING,

    /**
     * Alpha.
     */
    ENV_ALPHA,

    /**
     * Beta.
     */
    ENV_BETA,

    /**
     * Store.
     */
    ENV_STORE

}
