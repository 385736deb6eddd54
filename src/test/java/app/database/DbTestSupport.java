package app.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * The stores keep their SQLiteOpenHelper in static fields, which outlive one Robolectric test and
 * keep pointing at the previous test's file. Call freshDatabases() in @Before: it closes those
 * helpers and sets the fields to null, so the next store opens a new, empty file.
 */
public final class DbTestSupport {

    private DbTestSupport() {}

    public static void freshDatabases() {
        reset(IotDatabase.class, "dbHelper");
        reset(IotDatabase.DbHelper.class, "instance");
        reset(SensorStore.class, "helper");
        reset(SensorStore.SensorDbHelper.class, "instance");
        reset(SmartBikeStore.class, "helper");
        reset(SmartBikeStore.SmartBikeDbHelper.class, "instance");
    }

    private static void reset(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper != null) {
                try {
                    helper.close();
                } catch (RuntimeException alreadyGone) {
                    // the previous test's connection may already be closed
                }
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(owner.getName() + "." + name, e);
        }
    }
}
