package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Finds the views of a type in a view tree. */
final class ViewTraceManager {

    /**
     * The views of the type in the activity's window, down to the depth (none when 0 or less).
     *
     * @param idFilter    a pattern that the views' id names match, or null for any view
     * @param includeSelf whether the root itself may be found
     * @param visibleOnly whether hidden views and their children are left out
     */
    static ArrayList<View> findViews(Activity activity, Class type, int depth, String idFilter, boolean includeSelf, boolean visibleOnly) {
        ArrayList<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, depth > 0 ? depth : Integer.MAX_VALUE, idFilter, includeSelf, visibleOnly, found);
        return found;
    }

    static List<View> findViewsInChildren(View view, Class type, String idFilter, boolean includeSelf, boolean visibleOnly) {
        ArrayList<View> found = new ArrayList<>();
        collect(view, type, Integer.MAX_VALUE, idFilter, includeSelf, visibleOnly, found);
        return found;
    }

    private static void collect(View view, Class type, int depth, String idFilter, boolean includeSelf, boolean visibleOnly, List<View> found) {
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (includeSelf && type.isInstance(view) && matchesId(view, idFilter)) {
            found.add(view);
        }
        if (depth > 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, depth - 1, idFilter, true, visibleOnly, found);
            }
        }
    }

    private static boolean matchesId(View view, String idFilter) {
        if (idFilter == null || idFilter.isEmpty()) {
            return true;
        }
        try {
            return view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).matches(idFilter);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
