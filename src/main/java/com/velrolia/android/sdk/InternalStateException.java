/*
 * Unchecked exception that carries only a message string, so throwing it needs no throws clause.
 */
package com.velrolia.android.sdk;

public class InternalStateException extends RuntimeException {
	
	public InternalStateException(String string) {
		super(string);
	}

}
