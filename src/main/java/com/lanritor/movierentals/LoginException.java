package com.lanritor.movierentals;

/**
 * Thrown when a service refuses a login; the message is meant for the user.
 */
public class LoginException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}
}
