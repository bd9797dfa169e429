/*
 * String helpers: an emptiness test, and masking of the part of an email address before the @.
 */
package com.renvanix.l10s.common;

public class Strings {
    private Strings() {}

    public static boolean isNotEmpty(final String val) {
        // True only for a non-null string of length one or more; a string of spaces counts as not
        // empty.
        return val != null && !val.isEmpty();
    }

    /**
     * メールアドレスの @ 以前を伏字にする。
     *
     * @param email メールアドレス
     *              nullの場合は、nullを返す
     * @return 伏字にした文字列
     *  - メールアドレス形式ではない場合は、そのまま返す
     *  - アットマークの前の文字数が2字以下であれば "**@" + アットマーク以降
     *  - 空文字の部分がある場合は、そのまま返す
     */
    public static String maskEmail(final String email) {
        if(email == null) return null;
        final int index = email.lastIndexOf("@");
        if(index < 0) return email;

        final String addr = email.substring(0, index);
        final String domain = email.substring(index + 1);

        if(addr.isEmpty() || domain.isEmpty()) {
            return email;
        } else {
            final StringBuilder sb = new StringBuilder();
            // The number of characters kept visible at each end of the part before the "@".
            final int shownAtEachEnd = 1;

            final int len = addr.length();
            if(len <= shownAtEachEnd * 2) {
                sb.append("**");
            } else {
                sb.append(addr.charAt(0));

                for(int i = 1; i < len - shownAtEachEnd; ++i) {
                    sb.append("*");
                }

                sb.append(addr.charAt(len - 1));
            }

            sb.append("@").append(domain);
            return sb.toString();
        }
    }

}
