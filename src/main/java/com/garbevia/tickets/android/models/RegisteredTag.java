package com.garbevia.tickets.android.models;

/**
 * One registered tag as listed by the tag searches (by email, by card). Gson fills the fields by
 * name from the service's JSON.
 *
 * It is a CharSequence because DeregisterActivity hands a RegisteredTag[] straight to
 * AlertDialog.Builder.setSingleChoiceItems(CharSequence[], ...): each row shows the readable line
 * from {@link #toString()}.
 */
public class RegisteredTag implements CharSequence
{
    public String uid;
    public String nickname;
    public String firstName;
    public String lastName;
    public String email;

    public RegisteredTag()
    {
    }

    /**
     * For example "04A1B2C3D4E501 - Ana - ana@example.com". Fields that are missing are left out.
     */
    @Override
    public String toString()
    {
        // A tag without a uid shows "?", so a row never starts empty.
        StringBuilder line = new StringBuilder(uid != null ? uid : "?");
        String name = nickname;
        if (name == null || name.isEmpty())
        {
            // With no nickname the full name is used; trim drops the space when one half is
            // missing, and both missing gives "" and no name part.
            name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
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

    @Override
    public int length()
    {
        // Each CharSequence method rebuilds the line, so length, charAt and subSequence always
        // agree with toString.
        return toString().length();
    }

    @Override
    public char charAt(int index)
    {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start, end);
    }
}
