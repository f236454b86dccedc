package com.garbevia.tickets.android.enums;

/**
 * Enumeration for CC types.
 */
public enum CCType
{
    /**
     * Assigned from the card number prefix in EncryptedPaymentData.
     */
    VISA,
    MASTER_CARD,
    AMERICAN_EXPRESS,
    DISCOVER
}
