package com.velrolia.android.sdk;

/**
 * An exception class for missing requirements.
 */
public class MissingRequirementException extends SecurityException {

    /**
     * Instantiates a new missing requirement exception.
     *
     * @param message a message describing the missing requirement exception
     */
    public MissingRequirementException(String message) {
        super(message);
    }
}
