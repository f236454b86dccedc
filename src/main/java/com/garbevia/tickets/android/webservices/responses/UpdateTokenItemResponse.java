/*
 * Envelope whose content is a single UpdateTokenItemContent object.
 */
package com.garbevia.tickets.android.webservices.responses;

@SuppressWarnings("UnusedDeclaration")
public class UpdateTokenItemResponse extends FCSResponse<UpdateTokenItemContent>{

}
