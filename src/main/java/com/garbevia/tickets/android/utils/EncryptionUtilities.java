package com.garbevia.tickets.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the short text values the app sends to and receives from the web
 * service: AES/CBC/PKCS5Padding with a fresh random IV for every call. The result is
 * Base64(IV || ciphertext) without line breaks, so it can travel inside JSON.
 *
 * The keys are fixed per {@link Keys} constant and belong to this build; the web service must use
 * the same ones. The methods never throw: a null input, or a value that cannot be decrypted,
 * gives null.
 */
public class EncryptionUtilities
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size; the IV is one block and goes in front of the ciphertext.
     */
    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The keys known to the app. KEY_1 is the default, used for everything the app encrypts
     * itself; KEY_3 is the one the service uses for the PIN it sends back.
     */
    public enum Keys
    {
        KEY_1("gV7#tk2Qm9!xR4pL"),
        KEY_2("Wz8$uN3jH6&cY1eB"),
        KEY_3("pD5^sF0kT2*qM7vA");

        private final byte[] bytes;

        Keys(String key)
        {
            // 16 ASCII characters: a 128-bit AES key.
            this.bytes = key.getBytes(StandardCharsets.US_ASCII);
        }

        SecretKeySpec spec()
        {
            // A new spec per call; the key bytes themselves are never handed out.
            return new SecretKeySpec(bytes, "AES");
        }
    }

    /**
     * Used by the one-argument encrypt and decrypt, so both sides of a round trip agree.
     */
    private static final Keys DEFAULT_KEY = Keys.KEY_1;

    /**
     * Encrypts with the default key. Returns null for a null input or on failure.
     */
    public String encrypt(String plainText)
    {
        return encrypt(plainText, DEFAULT_KEY);
    }

    /**
     * Encrypts with the given key. Returns null for a null input or on failure.
     */
    public String encrypt(String plainText, Keys key)
    {
        if (plainText == null || key == null)
        {
            return null;
        }

        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call, so encrypting the same text twice gives different output.
            RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key.spec(), new IvParameterSpec(iv));
            // PKCS5 pads up to whole blocks: 5 bytes of text give 16 bytes of ciphertext, 16 bytes
            // give 32, since full text blocks get a whole padding block.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // IV first, then the ciphertext; decrypt splits at IV_LENGTH. 16 + 16 bytes make 32,
            // which is 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // NO_WRAP leaves out line breaks, so the value fits on one line inside JSON.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
    }

    /**
     * Decrypts a value made with the default key. Returns null for a null input or on failure.
     */
    public String decrypt(String encryptedText)
    {
        return decrypt(encryptedText, DEFAULT_KEY);
    }

    /**
     * Decrypts a value made with the given key. Returns null for a null input, a malformed value
     * or a wrong key.
     */
    public String decrypt(String encryptedText, Keys key)
    {
        if (encryptedText == null || key == null)
        {
            return null;
        }

        try
        {
            // Trim drops surrounding whitespace; bad Base64 throws IllegalArgumentException, which
            // is caught below.
            byte[] in = Base64.decode(encryptedText.trim(), Base64.NO_WRAP);
            // Exactly 16 bytes would be an IV with no ciphertext, so anything up to that length is
            // rejected.
            if (in.length <= IV_LENGTH)
            {
                return null;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key.spec(), new IvParameterSpec(in, 0, IV_LENGTH));
            // Padding that does not check out throws BadPaddingException, a
            // GeneralSecurityException, so the caller gets null.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }
}
