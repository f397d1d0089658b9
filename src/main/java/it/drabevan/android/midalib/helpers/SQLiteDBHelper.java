// Stand-in for midalib's SQLiteDBHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared database per name. openDB and closeDB are counted, so nested and concurrent users
 * (the UI and background threads) share one open instance, closed when the last user closes it.
 */
public class SQLiteDBHelper {

    public interface SQLiteInitializer {
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final Map<String, SQLiteOpenHelper> helpers = new HashMap<>();
    private static final Map<String, Integer> users = new HashMap<>();

    /** Registers the schema of a database and creates or upgrades it now. */
    public static synchronized void createDB(Context ctx, String name, int version, SQLiteInitializer initializer) {
        SQLiteOpenHelper old = helpers.put(name, new Opener(ctx, name, version, initializer));
        if (old != null && !users.containsKey(name))
            old.close();
        openDB(ctx, name, version);
        closeDB(name);
    }

    public static synchronized SQLiteDatabase openDB(Context ctx, String name, int version) {
        SQLiteOpenHelper helper = helpers.get(name);
        if (helper == null) {
            helper = new Opener(ctx, name, version, null);
            helpers.put(name, helper);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Integer n = users.get(name);
        users.put(name, n == null ? 1 : n + 1);
        return db;
    }

    public static synchronized void closeDB(String name) {
        Integer n = users.get(name);
        if (n == null)
            return;
        if (n > 1) {
            users.put(name, n - 1);
        } else {
            users.remove(name);
            helpers.get(name).close();
        }
    }

    private static class Opener extends SQLiteOpenHelper {
        private final SQLiteInitializer initializer;

        Opener(Context ctx, String name, int version, SQLiteInitializer initializer) {
            super(ctx.getApplicationContext(), name, null, version);
            this.initializer = initializer;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (initializer != null)
                initializer.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (initializer != null)
                initializer.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
