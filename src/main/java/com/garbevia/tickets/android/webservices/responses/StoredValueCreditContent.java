package com.garbevia.tickets.android.webservices.responses;

/**
 * Content of a stored-value (loaded funds) reply: the tag and its debit balance after the
 * operation. Gson fills the fields by name. No screen reads them at present.
 */
@SuppressWarnings("unused")
public class StoredValueCreditContent {

	/**
	 * Gson matches these names to the JSON keys, so renaming a field stops it being filled.
	 */
	public String uid;
	public double debitBalance;

}
