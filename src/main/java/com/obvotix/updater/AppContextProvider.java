/*
 * Keeps the running Application in a static field at process start and then initialises App with
 * it, so code that has no context of its own can reach the application context.
 */
package com.obvotix.updater;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for the classes that have none, and
 * initialises App at process start, so that receivers and jobs can post notifications too.
 */
public class AppContextProvider extends Application {
    private static AppContextProvider sInstance = null;

    public static AppContextProvider getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before App's init runs, so anything that init reaches can already use getInstance or
        // getContext.
        sInstance = this;
        App.instance().init(this);
    }
}
