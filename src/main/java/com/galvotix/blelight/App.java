/*
 * Application entry point built on MultiDexApplication; onCreate only calls the superclass.
 */
package com.galvotix.blelight;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
