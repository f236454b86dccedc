/*
 * Response whose content carries a wristband uid and its human-readable number.
 */
package com.garbevia.tickets.android.webservices.responses;

public class CheckWristbandResponse extends FCSResponse<CheckWristbandResponse.Content> {
	
	@SuppressWarnings("unused")
	public class Content {
		
		public String uid;
		public String humanReadableNumber;
		
	}

}
