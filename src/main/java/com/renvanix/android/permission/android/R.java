package com.renvanix.android.permission.android;

public final class R {
    private R() {
    }
}
