/*
 * Envelope whose content is a list of strings.
 */
package com.garbevia.tickets.android.webservices.responses;

import java.util.ArrayList;

public class VoidsResponse extends FCSResponse<ArrayList<String>>{

}
