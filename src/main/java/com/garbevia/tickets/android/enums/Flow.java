/*
 * Five plain constants with no fields, values or behaviour.
 */
package com.garbevia.tickets.android.enums;

public enum Flow
{
    LOAD_FUNDS,
    REFUND,
    UPDATE,
    ADD_TOKENS,
    DEDUCT_TOKENS
}
