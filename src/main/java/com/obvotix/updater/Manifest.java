package com.obvotix.updater;

public final class Manifest
{
    /**
     * Permission name strings. The second is scoped under this app's package name.
     */
    public static final class permission
    {
        public static final String INTERACT_ACROSS_USERS = "android.permission.INTERACT_ACROSS_USERS";
        public static final String C2D_MESSAGE = "com.obvotix.updater.permission.C2D_MESSAGE";
    }
}
