/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string. Encrypt returns
 * Base64 text and decrypt takes Base64 text. Both public methods derive the key through the same
 * getRawKey call, so decrypting with the seed used to encrypt reverses the encryption.
 */
package com.renvanix.l10s.common;

import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{

    @Deprecated
    public static String encrypt(String seed, String cleartext)
            throws Exception
    {
        // A null cleartext is encrypted as the empty string rather than failing.
        if (cleartext == null)
            cleartext = "";
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    @Deprecated
    public static String decrypt(String seed, String encrypted)
            throws Exception
    {
        if (encrypted == null)
            encrypted = "";
        byte[] rawKey = getRawKey(seed.getBytes());
        // Base64.DEFAULT matches the encoding encrypt uses, line breaks included.
        byte[] enc = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    // Derives a 128-bit AES key from the seed via a seeded SHA1PRNG.
    @Deprecated
    private static byte[] getRawKey(byte[] seed) throws Exception
    {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;
        // From API level 17, SHA1PRNG is requested from a provider named "Crypto"; earlier levels
        // use the default provider.
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_4_2) {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        }
        else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        // Seeding before the generator is used ties the key it produces to the seed.
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // The bare "AES" transformation leaves mode and padding to the provider, so decrypt uses
        // the same string to match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * SDK level at which getRawKey switches provider.
     */
    private static final int JELLY_BEAN_4_2 = 17;
}
