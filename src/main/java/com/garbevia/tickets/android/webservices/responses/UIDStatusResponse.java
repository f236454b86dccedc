/*
 * Envelope whose content is a single UIDInformation object.
 */
package com.garbevia.tickets.android.webservices.responses;

import com.garbevia.tickets.android.models.UIDInformation;

public class UIDStatusResponse extends FCSResponse<UIDInformation> {	
	
}
