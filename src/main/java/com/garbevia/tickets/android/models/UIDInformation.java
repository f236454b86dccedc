package com.garbevia.tickets.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the web service knows about one tag (wristband) for one event: its registration flags,
 * the registrant's details, the debit balance and the token count. Gson fills the fields by name
 * from the service's JSON; screens pass it on as the UID_INFO intent extra.
 *
 * The PIN is kept as the service sends it, encrypted with EncryptionUtilities.Keys.KEY_3; callers
 * decrypt it themselves. Any text field may be null when the tag is not registered.
 */
public class UIDInformation implements Parcelable
{
    /**
     * Needed for the Parcelable to be rebuilt when it is read back from an intent extra.
     */
    public static final Parcelable.Creator<UIDInformation> CREATOR =
            new Parcelable.Creator<UIDInformation>()
            {
                public UIDInformation createFromParcel(Parcel in)
                {
                    return new UIDInformation(in);
                }

                public UIDInformation[] newArray(int size)
                {
                    return new UIDInformation[size];
                }
            };

    private String uid;
    private String nickname;
    private String firstName;
    private String lastName;
    private String email;
    private String pin;
    private double debitBalance;
    private int availableTokens;
    private boolean registered;
    private boolean creditEnabled;
    private boolean debitEnabled;

    /**
     * Empty constructor for Gson, which then sets the fields by name.
     */
    public UIDInformation()
    {
    }

    public String getUid()
    {
        return uid;
    }

    public String getNickname()
    {
        return nickname;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    /**
     * The PIN encrypted with KEY_3, or null/empty when the tag has none.
     */
    public String getPin()
    {
        return pin;
    }

    public double getDebitBalance()
    {
        return debitBalance;
    }

    public int getAvailableTokens()
    {
        return availableTokens;
    }

    /**
     * True when the tag has a registration for the event, by card (credit), by loaded funds
     * (debit) or both.
     */
    public boolean isRegistered()
    {
        return registered;
    }

    public boolean isCreditEnabled()
    {
        return creditEnabled;
    }

    public boolean isDebitEnabled()
    {
        return debitEnabled;
    }

    /**
     * One readable line for selection lists, e.g. "04A1B2C3D4E501 - Ana Silva - ana@example.com".
     */
    @Override
    public String toString()
    {
        // Prefers the full name and falls back to the nickname, the reverse of RegisteredTag's
        // order.
        StringBuilder line = new StringBuilder(uid != null ? uid : "?");
        String name = join(firstName, lastName);
        if (name.isEmpty() && nickname != null && !nickname.isEmpty())
        {
            name = nickname;
        }
        if (!name.isEmpty())
        {
            line.append(" - ").append(name);
        }
        if (email != null && !email.isEmpty())
        {
            line.append(" - ").append(email);
        }
        return line.toString();
    }

    /**
     * Skips null or empty parts, so ("Ana", null) gives "Ana" and (null, "Silva") gives "Silva",
     * with no stray space.
     */
    private static String join(String first, String last)
    {
        StringBuilder name = new StringBuilder();
        if (first != null && !first.isEmpty())
        {
            name.append(first);
        }
        if (last != null && !last.isEmpty())
        {
            if (name.length() > 0)
            {
                name.append(' ');
            }
            name.append(last);
        }
        return name.toString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order is the parcel format; the private constructor reads the same order, and a new
        // field must go into both at the same position.
        out.writeString(uid);
        out.writeString(nickname);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(pin);
        out.writeDouble(debitBalance);
        out.writeInt(availableTokens);
        // Booleans go as 1 or 0 and are read back as != 0.
        out.writeInt(registered ? 1 : 0);
        out.writeInt(creditEnabled ? 1 : 0);
        out.writeInt(debitEnabled ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private UIDInformation(Parcel in)
    {
        uid = in.readString();
        nickname = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        pin = in.readString();
        debitBalance = in.readDouble();
        availableTokens = in.readInt();
        registered = in.readInt() != 0;
        creditEnabled = in.readInt() != 0;
        debitEnabled = in.readInt() != 0;
    }
}
