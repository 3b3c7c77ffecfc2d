/*
 * Registers itself for the Application's activity lifecycle callbacks on the first getInstance,
 * and reports each activity's decor view to the registered ViewListeners. A view is reported added
 * on every global layout of its tree and on each resume, and removed when its activity is
 * destroyed, so a listener receives the same view many times.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/** Tells its listeners of the view trees shown in the app's activities and of those removed with them. */
final class WebViewTracker implements Application.ActivityLifecycleCallbacks {
    private static WebViewTracker instance;

    /**
     * Registrations append here; notifications iterate over a copy, so a listener may register
     * another during a callback without a ConcurrentModificationException.
     */
    private final ArrayList<ViewListener> listeners = new ArrayList<>();

    interface ViewListener {
        void onViewAdded(View view);

        void onViewRemoved(View view);
    }

    /**
     * SdkCore's context must already be set, since it is cast to Application and registered on.
     */
    static synchronized WebViewTracker getInstance() {
        if (instance == null) {
            instance = new WebViewTracker();
            ((Application) SdkCore.getInstance().getContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void registerViewListener(ViewListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(View view, boolean added) {
        for (ViewListener listener : new ArrayList<>(listeners)) {
            if (added) {
                listener.onViewAdded(view);
            } else {
                listener.onViewRemoved(view);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) {
        final View root = activity.getWindow().getDecorView();
        // The anonymous listener is never removed, so it reports the root on every layout pass for
        // as long as the tree lives.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                notifyListeners(root, true);
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Also reaches activities created before this tracker registered, which got no layout
        // listener.
        notifyListeners(activity.getWindow().getDecorView(), true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        notifyListeners(activity.getWindow().getDecorView(), false);
    }
}
