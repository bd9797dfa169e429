/*
 * Holds a process-wide copy of an array of account names behind class-level locks and can join
 * them into one comma-separated string.
 */
package com.renvanix.l10s.payment;

public class BillingParams {
	private static String[] google_mail;

	public static synchronized void setGoogle(String[] google_mail) {
		// The copy is made element by element, so later writes to the caller's array do not change
		// the stored one.
		BillingParams.google_mail = new String[google_mail.length];
		for (int i = 0; i < BillingParams.google_mail.length; i++) {
			BillingParams.google_mail[i] = google_mail[i];
		}
	}

	public static synchronized String[] getGoogle() {
		return google_mail;
	}

	/**
	 * Joins with commas and no trailing separator, e.g. {"a","b"} gives "a,b". setGoogle must have
	 * run first.
	 */
	public static synchronized String getGAs() {
		String ans = "";
		for (int i = 0; i < google_mail.length; i++) {
			if (i == 0) {
				ans += google_mail[i];
			} else {
				ans += "," + google_mail[i];
			}
		}
		return ans;
	}
}
