/*
 * Turns a card read into a status and encrypted card fields. The swipe-string constructor first
 * checks track framing in validatePaymentString and, if no status was set, parses track one in
 * processPaymentData. The field constructor starts straight from the number. Both paths run
 * processNumberData for length, issuer prefix and Luhn checks, then hasCardExpired, and they
 * encrypt only while status is still null. Parceling carries just the five encrypted strings, so a
 * rebuilt copy has null status and card type.
 */
package com.garbevia.tickets.android.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garbevia.tickets.android.enums.CCType;

import java.util.Calendar;

/**
 * Holds card fields only in encrypted form, plus a Status that records why a read was rejected.
 * The fields are set only when the status is VALID; for EXPIRED the expiry alone is set, so the
 * alert can show it.
 */
public class EncryptedPaymentData implements Parcelable
{
    /**
     * Required by Parcelable; rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<EncryptedPaymentData> CREATOR =
            new Parcelable.Creator<EncryptedPaymentData>()
            {
                public EncryptedPaymentData createFromParcel(Parcel in)
                {
                    return new EncryptedPaymentData(in);
                }

                public EncryptedPaymentData[] newArray(int size)
                {
                    return new EncryptedPaymentData[size];
                }
            };

    /**
     * Bit flags OR'd into a mask by validatePaymentString; only the first two are required, so a
     * missing third track is tolerated.
     */
    private static final int TRACK_ONE_GOOD = 1;
    private static final int TRACK_TWO_GOOD = 2;
    private static final int TRACK_THREE_GOOD = 4;
    private static final String TAG = EncryptedPaymentData.class.getSimpleName();
    /**
     * Null means no check has failed yet; each check that fails sets it, and later steps encrypt
     * only while it is still null.
     */
    private Status status;
    private String encryptedFirstName;
    private String encryptedLastName;
    private String encryptedNumber;
    private String encryptedExpirationMonth;
    private String encryptedExpirationYear;
    /**
     * Set by processNumberData from the number's prefix, even when a later check rejects the card.
     */
    private CCType cardType;
    /**
     * The initializer also runs for the Parcel constructor, so rebuilt copies have an instance for
     * the decrypting getters.
     */
    private EncryptionUtilities crypto = new EncryptionUtilities();

    public EncryptedPaymentData(String manualEntryString)
    {
        // Framing is checked first; BAD_SWIPE or NON_BANK_CARD here skips parsing and leaves every
        // field null.
        validatePaymentString(manualEntryString);
        if (status == null)
        {
            processPaymentData(manualEntryString);
        }
    }

    public EncryptedPaymentData(String unencryptedNumber,
                                String unencryptedFirstName,
                                String unencryptedLastName,
                                String unencryptedExpirationMonth,
                                String unencryptedExpirationYear)
    {
        // An invalid number sets the status and skips the expiry check and all encryption.
        if (processNumberData(unencryptedNumber))
        {
            // Month and year must parse as integers here, since hasCardExpired calls
            // Integer.valueOf on them.
            if (hasCardExpired(unencryptedExpirationMonth, unencryptedExpirationYear))
            {
                status = Status.EXPIRED;
                encryptedExpirationMonth = crypto.encrypt(unencryptedExpirationMonth);
                encryptedExpirationYear = crypto.encrypt(unencryptedExpirationYear);
            }

            if (status == null)
            {
                encryptedNumber = crypto.encrypt(unencryptedNumber);
                encryptedLastName = crypto.encrypt(unencryptedLastName);
                encryptedFirstName = crypto.encrypt(unencryptedFirstName);
                encryptedExpirationMonth =
                        crypto.encrypt(unencryptedExpirationMonth);
                encryptedExpirationYear =
                        crypto.encrypt(unencryptedExpirationYear);

                status = Status.VALID;
            }
        }
    }

    public String getEncryptedFirstName()
    {
        return encryptedFirstName;
    }

    public String getEncryptedLastName()
    {
        return encryptedLastName;
    }

    public String getEncryptedNumber()
    {
        return encryptedNumber;
    }

    public String getEncryptedExpirationMonth()
    {
        return encryptedExpirationMonth;
    }

    public String getEncryptedExpirationYear()
    {
        return encryptedExpirationYear;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getFirstName()
    {
        return getDecryptedValue(encryptedFirstName);
    }

    public String getLastName()
    {
        return getDecryptedValue(encryptedLastName);
    }

    public String getExpirationMonth()
    {
        return getDecryptedValue(encryptedExpirationMonth);
    }

    public String getExpirationYear()
    {
        return getDecryptedValue(encryptedExpirationYear);
    }

    /**
     * Shared by the plain getters: decrypts on each call and returns null for a field that was
     * never set.
     */
    private String getDecryptedValue(String value)
    {
        String decryptedValue = null;

        if (value != null)
        {
            decryptedValue = crypto.decrypt(value);
        }

        return decryptedValue;
    }

    /**
     * Masks all but the last four digits, so 16 digits give twelve X characters followed by the
     * final four. Unlike the other getters it has no null check, so it expects a number to have
     * been stored.
     */
    public String getDisplayNumber()
    {
        final String number = crypto.decrypt(encryptedNumber);
        int length = number.length();
        StringBuilder results = new StringBuilder();
        // Runs length − 4 times; stored numbers are 13 to 19 digits, so at least nine X characters
        // appear.
        for (int i = 0; i < length - 4; i++)
        {
            results.append("X");
        }
        results.append(number.substring(length - 4, length));
        return results.toString();
    }

    public CCType getCardType()
    {
        return cardType;
    }

    /**
     * @param expMonthStr Card expiry month.
     * @param expYearStr  Card expiry year.
     *
     * @return boolean, true if the card is expired.
     */
    public boolean hasCardExpired(String expMonthStr, String expYearStr)
    {
        boolean expired = false;

        // A missing month or year counts as not expired.
        if (expYearStr != null && expMonthStr != null)
        {
            int expYear = Integer.valueOf(expYearStr);
            int expMonth = Integer.valueOf(expMonthStr);

            // Two-digit years pivot at 60: 61–99 become 1961–1999 and 0–60 become 2000–2060, so
            // "27" means 2027.
            if (expYear < 100)
            {
                if (expYear > 60)
                {
                    expYear += 1900;
                }
                else
                {
                    expYear += 2000;
                }
            }

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the + 1 below. A card stays valid through its
            // expiry month: in March of the same year, expiry month 3 passes and month 2 is
            // expired.
            int currentMonth = calendar.get(Calendar.MONTH);

            if (expYear < currentYear)
            {
                expired = true;
            }
            else if (expYear == currentYear && expMonth < currentMonth + 1)
            {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * Parses track one, read as two leading characters, the number, a caret, the name, a caret,
     * four YYMM digits, then a three-character service code. With no caret at all nothing is set
     * and status stays null.
     */
    private void processPaymentData(String payment)
    {
        String number;
        String firstName;
        String lastName;
        String expirationYear;
        String expirationMonth;

        int trackOneSeparatorFirstIndex = payment.indexOf("^");
        int trackOneSeparatorLastIndex = payment.indexOf("^", trackOneSeparatorFirstIndex + 1);

        if (trackOneSeparatorFirstIndex > -1)
        {
            // Index 2 skips the first two characters, the start sentinel and format code when the
            // string begins with track one; spaces inside the number are dropped.
            number = payment.substring(2, trackOneSeparatorFirstIndex)
                    .replaceAll(" ", "");

            if (processNumberData(number))
            {
                // Without a second caret no status is set and nothing is stored.
                if (trackOneSeparatorLastIndex > -1)
                {
                    String namesChunk = payment
                            .substring(trackOneSeparatorFirstIndex + 1,
                                       trackOneSeparatorLastIndex)
                            .trim();

                    // An empty name sets TEMPORAL_CARD, but parsing goes on, so a test-card code
                    // or an expired date can still replace it.
                    if (namesChunk.isEmpty())
                    {
                        status = Status.TEMPORAL_CARD;
                    }

                    // "DOE/JOHN" splits at the slash into last DOE and first JOHN; without a
                    // slash, "JOHN DOE" splits at the last space into first JOHN and last DOE; a
                    // single word becomes the first name with an empty last name.
                    int nameSeparator = namesChunk.indexOf("/");
                    if (nameSeparator > -1)
                    {
                        firstName = namesChunk.substring(nameSeparator + 1)
                                .trim();
                        lastName = namesChunk.substring(0, nameSeparator);
                    }
                    else
                    {
                        nameSeparator = namesChunk.lastIndexOf(" ");
                        if (nameSeparator > -1)
                        {
                            lastName = namesChunk.substring(nameSeparator + 1)
                                    .trim();
                            firstName = namesChunk.substring(0, nameSeparator);
                        }
                        else
                        {
                            firstName = namesChunk;
                            lastName = "";
                        }
                    }
                    // Slashes left after the first, as in "JOHN/MR", become spaces, giving "JOHN
                    // MR".
                    firstName = firstName.replace('/', ' ');
                    // A short or garbled read after the second caret has no four-digit expiry
                    // and three service-code characters to parse.
                    if (!payment.substring(trackOneSeparatorLastIndex + 1).matches("(?s)\\d{4}.{3}.*"))
                    {
                        status = Status.BAD_SWIPE;
                        return;
                    }
                    // The four digits are year then month: "2712" gives year "27" and month "12".
                    expirationYear = payment.substring(trackOneSeparatorLastIndex + 1,
                                                       trackOneSeparatorLastIndex + 5)
                            .substring(0, 2);
                    expirationMonth = payment.substring(trackOneSeparatorLastIndex + 1,
                                                        trackOneSeparatorLastIndex + 5)
                            .substring(2, 4);

                    String serviceCode = payment.substring(trackOneSeparatorLastIndex + 5,
                                                           trackOneSeparatorLastIndex + 8);

                    // Digits are split by place. 201 gives hundreds 2, tens 0, ones 1, and no
                    // status is set; 120 has ones 0 and is INVALID_CARD; 221 has tens 2 and is
                    // TEMPORAL_CARD; any 9xx is TEST_CARD first. A non-numeric code skips these
                    // checks.
                    if (serviceCode.matches("[0-9]+"))
                    {
                        int sc = Integer.valueOf(serviceCode);
                        int serviceAuthHundreds = sc / 100;
                        int serviceAuthRemainder = sc % 100;
                        int serviceAuthTens = serviceAuthRemainder / 10;
                        int serviceAuthOnes = serviceAuthRemainder % 10;

                        if (serviceAuthHundreds == 9)
                        {
                            status = Status.TEST_CARD;
                        }
                        else if (serviceAuthOnes == 0 || serviceAuthOnes == 3 || serviceAuthOnes == 5)
                        {
                            status = Status.INVALID_CARD;
                        }
                        else if (serviceAuthTens != 0)
                        {
                            status = Status.TEMPORAL_CARD;
                        }
                    }

                    // Checked last, so an expired date replaces any service-code status, and only
                    // the expiry is stored.
                    if (hasCardExpired(expirationMonth, expirationYear))
                    {
                        status = Status.EXPIRED;
                        encryptedExpirationMonth = crypto.encrypt(expirationMonth);
                        encryptedExpirationYear = crypto.encrypt(expirationYear);
                    }

                    if (status == null)
                    {
                        encryptedNumber = crypto.encrypt(number);
                        encryptedLastName = crypto.encrypt(lastName);
                        encryptedFirstName = crypto.encrypt(firstName);
                        encryptedExpirationMonth = crypto.encrypt(expirationMonth);
                        encryptedExpirationYear = crypto.encrypt(expirationYear);

                        status = Status.VALID;
                    }
                }
            }
        }
    }

    /**
     * Accepts 13 to 19 digits, sets cardType from the leading digits, then applies the Luhn check;
     * returns false with status INVALID_CARD or UNKNOWN_BANK on any failure.
     */
    private boolean processNumberData(String number)
    {
        if (number.length() > 12 && number.length() < 20)
        {
            if (number.matches("[0-9]+")) //ensure number is all numeric values
            {
                // Up to six leading digits as integers; the length check above guarantees at least
                // 13 digits, so each substring exists.
                int binFirstOne = Integer.valueOf(number.substring(0, 1));
                int binTwo = Integer.valueOf(number.substring(0, 2));
                int binThree = Integer.valueOf(number.substring(0, 3));
                int binFour = Integer.valueOf(number.substring(0, 4));
                int binSix = Integer.valueOf(number.substring(0, 6));

                switch (binFirstOne)
                {
                    case 2:
                        // 222100 is the lowest accepted 2-series prefix and 272099 the highest.
                        if (binSix >= 222100 && binSix <= 272099)
                        {
                            cardType = CCType.MASTER_CARD;
                        }
                        else
                        {
                            status = Status.INVALID_CARD;
                            return false;
                        }
                        break;
                    case 3:
                        if (binTwo == 34 || binTwo == 37)
                        {
                            cardType = CCType.AMERICAN_EXPRESS;
                        }
                        else
                        {
                            status = Status.INVALID_CARD;
                            return false;
                        }
                        break;
                    case 4:
                        cardType = CCType.VISA;
                        break;
                    case 5:
                        if (binTwo >= 50 && binTwo <= 55)
                        {
                            cardType = CCType.MASTER_CARD;
                        }
                        else
                        {
                            status = Status.INVALID_CARD;
                            return false;
                        }
                        break;
                    case 6:
                        // Discover if the prefix is 65, 6011, 644 to 649, or 622126 to 622925.
                        if (binTwo == 65 || binFour == 6011 ||
                            (binThree >= 644 && binThree <= 649) ||
                            (binSix >= 622126 && binSix <= 622925))
                        {
                            cardType = CCType.DISCOVER;
                        }
                        else
                        {
                            status = Status.INVALID_CARD;
                            return false;
                        }
                        break;
                    default:
                        // Leading digits 0, 1, 7, 8 and 9 fall here.
                        status = Status.UNKNOWN_BANK;
                        Log.d(TAG, "BAD CARD, UNKNOWN BANK CODE. " + binFirstOne);
                        return false;
                }

                if (status == null)
                {
                    if (!validateCardNumber(number))
                    {
                        status = Status.INVALID_CARD;
                        return false;
                    }
                }

                return true;
            }
        }
        // Reached for a wrong length or any non-digit, such as a 12-digit number or one containing
        // a dash.
        status = Status.INVALID_CARD;
        return false;
    }

    /**
     * Sets BAD_SWIPE unless tracks one and two are both present and not error markers, and track
     * one has exactly two carets. Also sets NON_BANK_CARD when track one's format code is not B.
     */
    private void validatePaymentString(String payment)
    {
        int startTrackOne = 0;
        int endTrackOne = 0;
        int startTrackTwo = 0;
        int endTrackTwo = 0;
        int startTrackThree = 0;
        int endTrackThree = 0;

        int goodData = 0;

        // All three tracks reported as errors: the mask stays 0 and the final check sets
        // BAD_SWIPE.
        if (payment.compareTo("%E?;E?+E?") == 0)
        {
            Log.e(TAG, "No Readable Data.");
        }
        else
        {
            startTrackOne = payment.indexOf("%");
            // The first '?' in the whole string is taken as the end of track one.
            endTrackOne = payment.indexOf("?");
            startTrackTwo = payment.indexOf(";");
            // The ends of tracks two and three are searched from their own start sentinels.
            endTrackTwo = payment.indexOf("?", startTrackTwo);
            startTrackThree = payment.indexOf("+");
            endTrackThree = payment.indexOf("?", startTrackThree);

            if (startTrackOne > -1 && endTrackOne > -1)
            {
                String trackOne = payment.substring(startTrackOne, endTrackOne + 1);
                if (trackOne.compareTo("%E?") != 0)
                {
                    // Exactly two carets are needed, matching the two separators
                    // processPaymentData splits on.
                    int numOfSeparators = charCount('^', trackOne);
                    if (numOfSeparators == 2)
                    {
                        goodData = goodData | TRACK_ONE_GOOD;
                    }
                }
                else
                {
                    Log.d(TAG, "Read Error on Track 1.");
                }

                // Checked even when track one read as an error, so "%E?" yields NON_BANK_CARD
                // before BAD_SWIPE replaces it.
                String bankData = payment.substring(startTrackOne + 1, startTrackOne + 2);
                if (bankData.compareTo("B") != 0)
                {
                    status = Status.NON_BANK_CARD;
                }
            }
            else
            {
                Log.d(TAG, "No Data on Track 1.");
            }

            if (startTrackTwo > -1 && endTrackTwo > -1)
            {
                String trackTwo = payment.substring(startTrackTwo, endTrackTwo + 1);
                if (trackTwo.compareTo(";E?") != 0)
                {
                    goodData = goodData | TRACK_TWO_GOOD;
                }
                else
                {
                    Log.d(TAG, "Read Error on Track 2.");
                }
            }
            else
            {
                Log.d(TAG, "No Data on Track 2.");
            }

            if (startTrackThree > -1 && endTrackThree > -1)
            {
                String trackThree = payment.substring(startTrackThree, endTrackThree + 1);
                if (trackThree.compareTo("+E?") != 0)
                {
                    goodData = goodData | TRACK_THREE_GOOD;
                }
                else
                {
                    Log.d(TAG, "Read Error on Track 3.");
                }
            }
            else
            {
                Log.d(TAG, "No Data on Track 3.");
            }
        }

        // Both required bits must be set: mask 1 gives 1 & 3 = 1 and is BAD_SWIPE, while 3 or 7
        // gives 3 and passes.
        if ((goodData & (TRACK_ONE_GOOD | TRACK_TWO_GOOD)) != (TRACK_ONE_GOOD | TRACK_TWO_GOOD))
        {
            this.status = Status.BAD_SWIPE;
        }
    }

    /**
     * Check a credit cardnumber using Luhn algorithm
     *
     * @param cardNumber The card number to check
     */
    private boolean validateCardNumber(String cardNumber)
    {
        int sum = 0;
        int cardNumberLength = cardNumber.length();
        // Steps two digits at a time from the right. The rightmost digit of each pair is added as
        // is; the one before it is doubled, minus 9 if above 9. For an odd length the final pass
        // adds the first digit undoubled, with a zero as its partner. For "59": 9 + (10 − 9) = 10,
        // a multiple of 10, so it is valid.
        for (int i = cardNumberLength - 1; i > -1; i -= 2)
        {
            char digitAsNumber = cardNumber.charAt(i);
            char nextDigitAsNumber = '0';
            if ((i - 1) > -1)
            {
                nextDigitAsNumber = cardNumber.charAt(i - 1);
            }
            int nextDigit = Character.getNumericValue(nextDigitAsNumber);

            int doubleDigit = nextDigit * 2;
            if (doubleDigit > 9)
            {
                doubleDigit -= 9;
            }

            sum += doubleDigit + Character.getNumericValue(digitAsNumber);

        }
        return sum % 10 == 0;
    }

    /**
     * Counts occurrences of theChar in str; 0 for an empty string.
     */
    private int charCount(char theChar, String str)
    {
        int counter = 0;
        for (int index = 0; index < str.length(); index++)
        {
            if (str.charAt(index) == theChar)
            {
                counter++;
            }
        }
        return counter;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes only the five encrypted strings; status and cardType are not written. The order must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(encryptedFirstName);
        out.writeString(encryptedLastName);
        out.writeString(encryptedNumber);
        out.writeString(encryptedExpirationMonth);
        out.writeString(encryptedExpirationYear);
    }

    private EncryptedPaymentData(Parcel in)
    {
        encryptedFirstName = in.readString();
        encryptedLastName = in.readString();
        encryptedNumber = in.readString();
        encryptedExpirationMonth = in.readString();
        encryptedExpirationYear = in.readString();
    }

    /**
     * Enumeration to check the status of the credit card read.
     */
    public enum Status
    {
        /**
         * Set only after every check passed and all five fields were encrypted.
         */
        VALID,
        BAD_SWIPE,
        INVALID_CARD,
        EXPIRED,
        UNKNOWN_BANK,
        TEST_CARD,
        /**
         * Set for an empty cardholder name or a non-zero service-code tens digit.
         */
        TEMPORAL_CARD,
        /**
         * Set when track one's format code is not B.
         */
        NON_BANK_CARD,
    }
}
