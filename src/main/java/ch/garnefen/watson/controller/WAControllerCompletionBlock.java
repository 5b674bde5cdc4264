/*
 * Runnable whose fields hold a completion's message, success flag, result and extra data.
 */
package ch.garnefen.watson.controller;

public abstract class WAControllerCompletionBlock implements Runnable {
	public String message;
	public Boolean success;
	public Object result;
	public Object customData;
}
