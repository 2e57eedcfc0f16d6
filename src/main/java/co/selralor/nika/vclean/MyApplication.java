package co.selralor.nika.vclean;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application {

    /**
     * No analytics service is named by the app, so an event goes to the log.
     */
    public void trackEvent(String category, String action) {
        Log.i("MyApplication", "event " + category + ": " + action);
    }
}
