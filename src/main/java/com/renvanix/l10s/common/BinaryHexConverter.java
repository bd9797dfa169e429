package com.renvanix.l10s.common;

/**
 * Converts between byte arrays and lowercase hexadecimal strings, two characters per byte.
 */
public class BinaryHexConverter
{
    public static String bytesToHexString(byte[] binary)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < binary.length; i++) {
            // Pads values below 0x10 so each byte takes two digits, e.g. 0x0A becomes "0a" rather
            // than "a".
            if ((binary[i] & 0xFF) < 0x10) {
                result.append("0");
            }
            result.append(Integer.toHexString(binary[i] & 0xFF));
        }
        return result.toString();
    }

    public static byte[] HexStringToBytes(String hex)
    {
        // An odd-length input drops its last character.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
        }
        return result;
    }
}
