/*
 * Envelope whose content is an array of RegisteredTag records.
 */
package com.garbevia.tickets.android.webservices.responses;

import com.garbevia.tickets.android.models.RegisteredTag;

public class RegisteredTagsResponse extends FCSResponse<RegisteredTag[]>{

}
