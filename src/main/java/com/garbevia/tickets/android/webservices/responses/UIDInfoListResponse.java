/*
 * Envelope whose content is an array of UIDInformation entries.
 */
package com.garbevia.tickets.android.webservices.responses;

import com.garbevia.tickets.android.models.UIDInformation;

public class UIDInfoListResponse extends FCSResponse<UIDInformation[]> {

}
