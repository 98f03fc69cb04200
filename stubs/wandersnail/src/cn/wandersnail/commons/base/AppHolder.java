// Stand-in for cn.wandersnail.commons (not served): only what the Bluetooth stand-in and the app use.
package cn.wandersnail.commons.base;

import android.app.Application;

public class AppHolder {
    private static Application application;

    public static void initialize(Application app) {
        application = app;
    }
}
