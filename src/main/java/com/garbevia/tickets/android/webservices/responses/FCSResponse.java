/*
 * Common envelope for server replies: a status code, a message, and typed content.
 */
package com.garbevia.tickets.android.webservices.responses;

public abstract class FCSResponse<T> {
	
	public Code code;
	public String message;
	public T content;
	
	public enum Code {
		OK, 
		ERROR,
		NOT_FOUND
	};	
}
