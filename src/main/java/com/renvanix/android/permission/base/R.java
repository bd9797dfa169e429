package com.renvanix.android.permission.base;

public final class R {
    private R() {
    }
}
