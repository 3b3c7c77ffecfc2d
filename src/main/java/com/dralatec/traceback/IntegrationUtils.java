package com.dralatec.traceback;

import com.dralatec.traceback.attribution.ActivityMonitor;
import com.dralatec.traceback.attribution.ErrorLogger;
import com.dralatec.traceback.attribution.EventUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntegrationUtils {
    /** Keys of an integration's info that setupActivityListener reads. */
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_PREFIX = "prefix";

    /** How many objects deep findFieldValue looks through fields. */
    private static final int SEARCH_DEPTH = 2;

    public interface ObjectField {
        Field getField();
    }

    public interface ObjectFieldChecker {
        boolean check(ObjectField objectField);
    }

    public interface FieldGetter {
        Field[] get(Object object);
    }

    /** The first field of the object's class or its superclasses whose type is the given one, made accessible. */
    public static Field getFirstFieldOfType(Object object, Class<?> type) {
        for (Field field : EventUtils.getFields(object, true)) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Looks through the object's fields, then through the fields of the objects they hold, breadth first,
     * for the first field that the checker accepts, and returns its value.
     */
    public static Object findFieldValue(Object object, FieldGetter getter, ObjectFieldChecker checker) {
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        List<Object> level = new ArrayList<>();
        level.add(object);
        for (int depth = 0; depth <= SEARCH_DEPTH && !level.isEmpty(); depth++) {
            List<Object> next = new ArrayList<>();
            for (Object owner : level) {
                if (seen.put(owner, true) != null || owner.getClass().getName().startsWith("java.")) {
                    continue;
                }
                for (final Field field : getter.get(owner)) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object value = field.get(owner);
                        if (checker.check(new ObjectField() {
                            @Override
                            public Field getField() {
                                return field;
                            }
                        })) {
                            return value;
                        }
                        if (value != null) {
                            next.add(value);
                        }
                    } catch (RuntimeException | IllegalAccessException e) {
                        // a field that can't be read is skipped
                    }
                }
            }
            level = next;
        }
        return null;
    }

    public static JSONObject copyJSONObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void sendErrorForIntegration(String tag, String message, String integration, Exception e) {
        ErrorLogger.logErrorWithCause(tag, message, integration, e);
    }

    public static long currentTimeInMillis() {
        return EventUtils.currentTime();
    }

    /** Tracks the integration's activity class with an ActivityTracker under the integration's prefix. */
    public static void setupActivityListener(JSONObject integrationInfo) {
        ActivityMonitor.getInstance().trackActivity(integrationInfo.optString(KEY_ACTIVITY), integrationInfo.optString(KEY_PREFIX));
    }
}
