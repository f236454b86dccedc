package com.garbevia.tickets.android.webservices.responses;

/**
 * Content of the updateTokenItem reply: the tag's token total for the event after the update.
 * Gson fills the field by name.
 */
public class UpdateTokenItemContent {

	/**
	 * Gson fills this field by name. It stays 0 when the reply lacks the key.
	 */
	private int totalQuantity;

	public int getTotalQuantity() {
		return totalQuantity;
	}
}
