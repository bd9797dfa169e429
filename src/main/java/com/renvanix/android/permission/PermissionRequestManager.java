/*
 * Tracks pending permission requests under a hash of the permission names that ignores order and
 * case, and keeps every request code pushed for the same set of names. pushRequest adds a code
 * under that hash, and isRequested tests whether any code is pending. popRequest removes the whole
 * entry and returns the given code followed by the stored ones. writeToParcel saves the table as
 * one string, and CREATOR rebuilds it through the private constructor, so the text format must
 * stay the same in both.
 */
package com.renvanix.android.permission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class PermissionRequestManager implements Parcelable {

    private final Map<Integer, Set<Integer>> hashToCodeMap = new HashMap<>();

    PermissionRequestManager() {
    }

    private PermissionRequestManager(final Parcel in) {
        // Parses the format that writeToParcel writes: "17:3,5|42:9" gives hash 17 with codes 3
        // and 5, and hash 42 with code 9. A null or empty string leaves the table empty.
        final String source = in.readString();

        if (source != null && !source.isEmpty()) {
            for (final String hashString : source.split("\\|")) {
                final String[] hashToCodes = hashString.split(":");
                final int hash = Integer.parseInt(hashToCodes[0]);
                final Set<Integer> codeSet = new LinkedHashSet<>();

                for (final String codeString : hashToCodes[1].split(",")) {
                    codeSet.add(Integer.parseInt(codeString));
                }

                hashToCodeMap.put(hash, codeSet);
            }
        }
    }

    boolean isRequested(final String... names) {
        return hashToCodeMap.containsKey(generatePermissionsHash(names));
    }


    /**
     * Adds the code to the set for these names and creates the set on first use. A code pushed
     * twice for the same names is stored once.
     */
    synchronized void pushRequest(final int requestCode, final String... names) {
        final int hashCode = generatePermissionsHash(names);
        Set<Integer> codeSet = hashToCodeMap.get(hashCode);

        if (codeSet == null) {
            codeSet = new LinkedHashSet<>();
            hashToCodeMap.put(hashCode, codeSet);
        }

        codeSet.add(requestCode);
    }


    /**
     * Removes the entry for these names and returns a new set that starts with requestCode,
     * followed by the stored codes in push order. If requestCode was already stored, it appears
     * once, at the front. With nothing stored, the result holds only requestCode.
     */
    synchronized Iterable<Integer> popRequest(final int requestCode, final String... names) {
        final int hashCode = generatePermissionsHash(names);
        final Set<Integer> codeSet = new LinkedHashSet<>();

        codeSet.add(requestCode);

        final Set<Integer> codeSetOnMap = hashToCodeMap.remove(hashCode);

        if (codeSetOnMap != null) {
            codeSet.addAll(codeSetOnMap);
        }

        return codeSet;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        final StringBuilder hashString = new StringBuilder();

        // Builds "hash:code,code|hash:code" by replacing each entry's trailing comma with a bar;
        // the last bar is trimmed after the loop. Empty sets are skipped.
        for (final Integer hash : hashToCodeMap.keySet()) {
            final Set<Integer> codeSet = hashToCodeMap.get(hash);

            if (codeSet != null && !codeSet.isEmpty()) {
                hashString.append(hash).append(":");

                for (final Integer code : codeSet) {
                    hashString.append(code).append(",");
                }

                hashString.delete(hashString.length() - 1, hashString.length()).append("|");
            }
        }

        if (hashString.length() > 0) {
            hashString.delete(hashString.length() - 1, hashString.length());
        }

        dest.writeString(hashString.toString());
    }


    public static final Creator<PermissionRequestManager> CREATOR = new Creator<PermissionRequestManager>() {
        @Override
        public PermissionRequestManager createFromParcel(final Parcel source) {
            return new PermissionRequestManager(source);
        }

        @Override
        public PermissionRequestManager[] newArray(final int size) {
            return new PermissionRequestManager[size];
        }
    };


    /**
     * Lower-cases and sorts the names, so {"B","a"} and {"A","b"} give the same hash, and a
     * repeated name counts once. Two different sets of names can still share a hash.
     */
    private static int generatePermissionsHash(final String... names) {
        final Set<String> permissions = new TreeSet<>();

        for (final String name : names) {
            permissions.add(name.toLowerCase());
        }

        return Arrays.hashCode(permissions.toArray(new String[0]));
    }
}
