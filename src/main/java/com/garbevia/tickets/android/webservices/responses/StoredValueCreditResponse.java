/*
 * Envelope whose content is a single StoredValueCreditContent object.
 */
package com.garbevia.tickets.android.webservices.responses;

public class StoredValueCreditResponse extends FCSResponse<StoredValueCreditContent> {

}
