/*
 * Runs a minimal app under Robolectric. The configured ExampleApplication starts the SDK with a
 * TracebackFuse integration and an ad listener that prints display and close notices, and the test
 * then sets up one activity that shows a text view. Nothing is asserted, so the run passes if
 * startup and activity setup finish without throwing.
 */
package com.dralatec.traceback.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.attribution.SdkCore;
import com.dralatec.traceback.integrations.fuse.TracebackFuse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An app's part, run under Robolectric: its Application starts the SDK, then it shows one activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.ExampleApplication.class)
public class ExampleRun {

    public static class ExampleApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Robolectric creates the configured Application before the test body runs, so the SDK
            // has started before any activity exists.
            SdkCore.start(this, new AdListener() {
                @Override
                public void adDisplayed(String integration, Advertising.AdType adType) {
                    System.out.println("Ad displayed: " + integration + " " + adType);
                }

                @Override
                public void adClosed(String integration, Advertising.AdType adType) {
                    System.out.println("Ad closed: " + integration + " " + adType);
                }
            }, new TracebackFuse());
            System.out.println("SDK started");
        }
    }

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Hello");
            setContentView(text);
        }
    }

    @Test
    public void run() {
        // setupActivity takes the activity through create, start and resume, so onCreate has set
        // the text view as its content.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Shown: " + activity.getClass().getSimpleName());
    }
}
