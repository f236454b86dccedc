/*
 * Extends the envelope as a raw type, so its content field is a plain Object.
 */
package com.garbevia.tickets.android.webservices.responses;

public class GenericResponse extends FCSResponse {

}
