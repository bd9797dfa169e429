/*
 * Takes a snapshot of the grant state of a list of permission names for one request code and
 * answers queries over it. The private factory of looks up each name's PermissionInfo, checks it
 * against the current process, and skips names the system does not know. ofRequest and ofResult
 * differ only in how the rationale flag of each entry is set. Queries pass the entries through the
 * ALL, GRANTED or DENIED filter and collapse them into sorted sets of names or groups. When there
 * is no Context or PackageManager, the shared UNAVAILABLE instance is returned; it holds no
 * entries and fails every check.
 */
package com.renvanix.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PermissionState {

    /**
     * パーミッションリクエストの状態を返す際、パーミッションリクエストが使用不可能な場合に使われる、不変のインスタンスです。
     * 常に「パーミッションなし」を返します。
     *
     */
    private static final PermissionState UNAVAILABLE =
            new PermissionState(0, Collections.<Entry>emptyList(), false) {
                @Override
                public boolean checkPermission(final String... names) {
                    return false;
                }
            };

    /**
     * 全てのパーミッションにマッチするフィルター
     */
    private static final Filter ALL = new Filter() {
        @Override
        public boolean matches(final Entry state) {
            return true;
        }
    };

    /**
     * 許可済のパーミッションにマッチするフィルター
     */
    private static final Filter GRANTED = new Filter() {
        @Override
        public boolean matches(final Entry state) {
            return state.state == PackageManager.PERMISSION_GRANTED;
        }
    };

    /**
     * 未許可もしくは再設定が必要なパーミッションにマッチするフィルター
     */
    private static final Filter DENIED = new Filter() {
        @Override
        public boolean matches(final Entry state) {
            return state.state != PackageManager.PERMISSION_GRANTED;
        }
    };

    private final int requestCode;

    private final List<Entry> permissions;

    private final boolean rationaleShown;

    private PermissionState(final int requestCode, final List<Entry> permissions, final boolean shown) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.rationaleShown = shown;
    }

    /**
     * With no names, this is true only when nothing in the snapshot is denied, so an empty
     * snapshot passes; UNAVAILABLE overrides this to false. Otherwise every given name must be
     * granted, so a name that was skipped as unknown makes the result false.
     */
    public boolean checkPermission(final String... names) {
        if (names.length == 0) {
            return getDeniedPermissions().isEmpty();
        }

        return getGrantedPermissions().containsAll(Arrays.asList(names));
    }

    /**
     * Every given name must be in the snapshot, and passing no names gives false.
     */
    public boolean contains(final String... names) {
        if (names.length == 0) {
            return false;
        }

        return getAllPermissions().containsAll(Arrays.asList(names));
    }

    /**
     * True only when the given names and the snapshot are the same set. The size is compared with
     * the raw array, so passing {"a","a"} against a snapshot of {"a"} gives false.
     */
    public boolean matches(final String... names) {
        if (names.length == 0) {
            return false;
        }

        final Set<String> requested = getAllPermissions();
        final List<String> given = Arrays.asList(names);

        return requested.size() == given.size() && requested.containsAll(given);
    }

    public boolean isRationaleShown() {
        return rationaleShown;
    }

    /**
     * True when some denied entry still allows a rationale. In a snapshot from ofRequest taken
     * with an Activity on API 23 or later, every entry carries the flag, so any denial makes this
     * true.
     */
    public boolean isRationaleShowable() {
        for (final Entry entry : permissions) {
            if (DENIED.matches(entry) && entry.canShowRationale) {
                return true;
            }
        }

        return false;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Set<String> getAllPermissions() {
        return get(ALL, false);
    }

    public Set<String> getAllGroups() {
        return get(ALL, true);
    }

    public Set<String> getGrantedPermissions() {
        return get(GRANTED, false);
    }

    public Set<String> getGrantedGroups() {
        return get(GRANTED, true);
    }

    public Set<String> getDeniedPermissions() {
        return get(DENIED, false);
    }

    public Set<String> getDeniedGroups() {
        return get(DENIED, true);
    }

    /**
     * Returns a sorted, read-only copy in which equal names or groups collapse to one. A
     * permission in no group adds no group.
     */
    private synchronized Set<String> get(final Filter filter, final boolean group) {
        final Set<String> collection = new TreeSet<>();

        for (final Entry entry : permissions) {
            if (filter.matches(entry)) {
                if (group) {
                    if (entry.info.group != null) {
                        collection.add(entry.info.group);
                    }
                }
                else {
                    collection.add(entry.info.name);
                }
            }
        }

        return Collections.unmodifiableSet(collection);
    }

    @Override
    public String toString() {
        return permissions.toString();
    }

    private interface Filter {
        boolean matches(final Entry entry);
    }

    /**
     * Holds one permission's metadata, its PackageManager grant result, and whether a rationale
     * may be shown.
     */
    private static class Entry {
        private final PermissionInfo info;
        private final int state;
        private final boolean canShowRationale;

        private Entry(final PermissionInfo info, final int state, final boolean canShowRationale) {
            this.info = info;
            this.state = state;
            this.canShowRationale = canShowRationale;
        }

        @Override
        public String toString() {
            // Prints the state as GRANTED, as DENIED when a rationale is allowed, and as
            // FORCE_DENIED otherwise.
            return info.name + " [" + info.group + "]" +
                    (state == PackageManager.PERMISSION_GRANTED ? " GRANTED" : (canShowRationale ? " DENIED" : " FORCE_DENIED"));
        }
    }


    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, and returns null when the chain
     * ends without one.
     */
    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            else {
                return null;
            }
        }

        return (Activity) context;
    }

    /**
     * Snapshot taken before asking: on API 23 or later with an Activity, the rationale flag is
     * true for every entry, because of the !shown term below.
     */
    public static PermissionState ofRequest(final Context context, final int requestCode, final String[] permissions) {
        return of(context, requestCode, permissions, false);
    }


    /**
     * Snapshot taken after the system answers: the rationale flag comes from the Activity, so a
     * denied entry with false prints as FORCE_DENIED.
     */
    public static PermissionState ofResult(final Context context, final int requestCode, final String[] permissions) {
        return of(context, requestCode, permissions, true);
    }


    private static PermissionState of(final Context context, final int requestCode, final String[] permissions, final boolean shown) {
        if (context == null) {
            return UNAVAILABLE;
        }

        final PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return UNAVAILABLE;
        }

        final Activity activity = findActivity(context);
        final int pid = android.os.Process.myPid();
        final int uid = android.os.Process.myUid();
        final List<Entry> states = new ArrayList<>();

        // A rationale can only be queried on API 23 or later and needs an Activity. In every other
        // case each entry gets false, so isRationaleShowable returns false.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String name : permissions) {
                try {
                    states.add(
                            new Entry(
                                    packageManager.getPermissionInfo(name, 0),
                                    context.checkPermission(name, pid, uid),
                                    !shown || activity.shouldShowRequestPermissionRationale(name)
                            )
                    );
                }
                catch (final PackageManager.NameNotFoundException e) {
                    // skip invalid permission name
                }
            }
        }
        else {
            for (final String name : permissions) {
                try {
                    states.add(
                            new Entry(
                                    packageManager.getPermissionInfo(name, 0),
                                    context.checkPermission(name, pid, uid),
                                    false
                            )
                    );
                }
                catch (final PackageManager.NameNotFoundException e) {
                    // skip invalid permission name
                }
            }
        }

        // rationaleShown records only which factory built the snapshot: true for ofResult and
        // false for ofRequest.
        return new PermissionState(requestCode, states, shown);
    }
}
