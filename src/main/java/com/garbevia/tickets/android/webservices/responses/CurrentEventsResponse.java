/*
 * Response whose content gives the tablet id, the list of current events, and the server's current
 * timestamp as a string.
 */
package com.garbevia.tickets.android.webservices.responses;

import com.garbevia.tickets.android.models.Event;

import java.util.ArrayList;

public class CurrentEventsResponse extends FCSResponse<CurrentEventsResponse.CurrentEventsContent>{

	public class CurrentEventsContent {	
		public int tabletId;
		public ArrayList<Event> currentEvents;
		public String serverCurrentTimeStamp;
	}
	
}
