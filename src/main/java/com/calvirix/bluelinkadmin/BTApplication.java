package com.calvirix.bluelinkadmin;

import android.app.Application;
import android.content.Context;

/**
 * The application; holds its context for the description classes, which have none of their own.
 */
public class BTApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
