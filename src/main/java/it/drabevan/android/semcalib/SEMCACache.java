/*
 * Caches the raw bytes of HTTPS GET responses in an SQLite table keyed by the call URL, with its
 * user and userToken parameters stripped, plus a release string, and stores a timestamp for each
 * row. A response over 1 MiB is written to a UUID-named file in the db_assets folder under the
 * external data path, and its row keeps "asset_" plus that name instead of the bytes. When assets
 * are not in the database, a row holds a path into the Assets folder, and raw reads return that
 * file's bytes. Call load, if needed, then init, before anything else. Each lookup opens the
 * database by name and closes it before returning.
 */
package it.drabevan.android.semcalib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.helpers.SQLiteDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.json.JSONObject;

public class SEMCACache {

    /**
     * Not final because load replaces it; call load before init so the database is created and
     * opened under the new name.
     */
    private static String DB_NAME = "semca_cache.sqlite";
    private static final int DB_VERS = 2;
    /**
     * True means answ holds the response itself or an asset_ reference into db_assets. False means
     * answ holds a path, using backslashes as separators, relative to the Assets folder.
     */
    private static boolean ASSETS_IN_DB = true;
    private static boolean AUTOREFRESH_ENABLED = true;
    private static final long AUTOREFRESH_PERIOD = 1000*60*60*24*2; //two days
    public static Pair<String, String> URL_REPLACER = null;

    public static void autoRefreshCache(Context ctx){
    }

    public static void init(Context ctx){
        SQLiteDBHelper.createDB(ctx, DB_NAME, DB_VERS, new SQLiteDBHelper.SQLiteInitializer() {
            // The composite key (call, release) lets one URL be cached once per release. [release]
            // is bracket-quoted because RELEASE is an SQL keyword.
            private final String CreateCallCacheTableQuery = "CREATE TABLE callCache (" +
                    "call      VARCHAR( 500 )  NOT NULL," +
                    "[release]   VARCHAR( 20 )   NOT NULL," +
                    "answ      BLOB            NOT NULL," +
                    "ts        INTEGER         NOT NULL," +
                    "PRIMARY KEY(call,[release])" +
                    ");";
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CreateCallCacheTableQuery);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only the step from version 1 to version 2 is handled; any other pair of versions
                // leaves the schema as it is.
                if(oldVersion == 1 && newVersion == 2){
                    db.execSQL("ALTER TABLE callCache RENAME TO callCache_1;");
                    db.execSQL(CreateCallCacheTableQuery);
                    // The grouped subquery yields one ROWID per (call, release) group, kept only
                    // when that row's ts equals the group maximum. At most one row per key is
                    // copied, so the new primary key is not violated.
                    db.execSQL("INSERT INTO callCache \n" +
                            "SELECT call, [release], answ, ts\n" +
                            "FROM callCache_1\n" +
                            "INNER JOIN (\n" +
                            "SELECT ROWID\n" +
                            "FROM callCache_1 \n" +
                            "GROUP BY call, [release] \n" +
                            "HAVING ts = MAX(ts)) lastCalls\n" +
                            "ON lastCalls.ROWID = callCache_1.ROWID");
                    db.execSQL("DROP TABLE callCache_1;");
                }
            }
        });
        // This runs after createDB so that the callCache table already exists when the keys are
        // rewritten.
        if(URL_REPLACER != null) {
            SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS).
                    execSQL("UPDATE callCache SET call = REPLACE(call, ?, ?);", new Object[]{URL_REPLACER.first, URL_REPLACER.second});
            SQLiteDBHelper.closeDB(DB_NAME);
        }

        // The refresh runs on its own thread, so init returns without waiting for it.
        if(AUTOREFRESH_ENABLED) {
            Thread cacheAutoRefreshThread = new Thread(() -> autoRefreshCache(ctx));
            cacheAutoRefreshThread.start();
        }
        //create assets dir
        new File(InitHelpers.getEXTDATAPATH(ctx)+"db_assets/").mkdirs();
    }

    /**
     * Only stores the settings, which affect later calls, so call this before init.
     */
    public static void load(String dbName, boolean assets_in_db){
        DB_NAME = dbName;
        ASSETS_IN_DB = assets_in_db;
    }

    public static boolean areAssetsInDB() {
        return ASSETS_IN_DB;
    }

    /**
     * The call is cleaned exactly as saveCachedResponse cleans it when writing, so a URL with a
     * different user or userToken still matches.
     */
    public static boolean isInCache(Context ctx, String release, String call){
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        Cursor cs = db.query(false, "callCache", new String[]{"ts"}, "call = ? AND release = ?", new String[]{cleanCall(call), release}, null, null, null, null);
        boolean ret = cs.moveToFirst();
        cs.close();
        SQLiteDBHelper.closeDB(DB_NAME);
        return ret;
    }

    /**
     * Returns the stored ts of the (call, release) row, or 0 when there is no row, so 0 also means
     * not cached.
     */
    public static long timestampInCache(Context ctx, String release, String call){
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        Cursor cs = db.query(false, "callCache", new String[]{"ts"}, "call = ? AND release = ?", new String[]{cleanCall(call), release}, null, null, null, null);
        long ret = cs.moveToFirst() ? cs.getLong(0) : 0;
        cs.close();
        SQLiteDBHelper.closeDB(DB_NAME);
        return ret;
    }

    /** asks cache and returns JSONObject or null [non blocking] **/
    public static JSONObject getFromCacheJSON(Context ctx, String call){
        // The lookup matches on call only, across all releases. The bytes are turned into text
        // with blobToString and parsed, and a parse failure is printed and gives null.
        byte[] res = getCachedResponse(ctx, call);
        if(res != null){
            try {
                return new JSONObject(SEMCAUtils.blobToString(res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** asks cache and returns Bytearray or null [non blocking] **/
    public static byte[] getFromCacheRaw(Context ctx, String call){
        // The branch follows the storage layout set by ASSETS_IN_DB, and any exception from the
        // lookup or file read gives null.
        try {
            if (ASSETS_IN_DB)
                return getCachedResponse(ctx, call);
            else {
                return getCachedAsset(ctx, call);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With ASSETS_IN_DB true this returns null without querying the database.
     */
    public static String getFromCacheRawURI(Context ctx, String call){
        try {
            if (!ASSETS_IN_DB)
                return getCachedAssetURI(ctx, call);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap getFromCacheBitmap(Context ctx, String call){
        byte[] res = getFromCacheRaw(ctx, call);
        if(res != null){
            try{
                // decodeByteArray returns null for bytes it cannot decode, so a cached entry that
                // is not an image also gives null.
                return BitmapFactory.decodeByteArray(res, 0, res.length);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Drawable getFromCacheDrawable(Context ctx, String call){
        byte[] res = getFromCacheRaw(ctx, call);
        if(res != null) {
            try{
                Bitmap bmp = BitmapFactory.decodeByteArray(res, 0, res.length);
                return new BitmapDrawable(ctx.getResources(), bmp);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /** fetches the call, stores it in cache and returns JSONObject or null [blocking] **/
    public static JSONObject pushInCacheJSON(Context ctx, String release, String call){
        // doCall blocks on the network. saveCachedResponse returns the fetched bytes rather than
        // the asset_ reference, so a response over 1 MiB still parses as full JSON. A null or
        // empty response stores nothing and gives null.
        byte[] res = saveCachedResponse(ctx, release, call, doCall(call, 0));
        if(res != null){
            try {
                return new JSONObject(SEMCAUtils.blobToString(res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static byte[] pushInCacheRaw(Context ctx, String release, String call){
        try {
            // With ASSETS_IN_DB false nothing is fetched, and the exception thrown here is caught
            // below, so the result is null.
            if (ASSETS_IN_DB)
                return saveCachedResponse(ctx, release, call, doCall(call, 0));
            else
                throw new NotImplementedException();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static void cleanCache(Context ctx, String release){
        // Runs on a new thread, so the rows may still exist when this method returns.
        // String.valueOf turns a null release into the text "null", which matches only rows with
        // that literal release.
        new Thread(()->{
            SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
            db.delete("callCache", "release = ?", new String[]{String.valueOf(release)});
            SQLiteDBHelper.closeDB(DB_NAME);
        }).start();
    }

    /** blocking! **/
    private static byte[] doCall(String call, long timestamp){
        // The timestamp is passed through unchanged; pushInCacheJSON and pushInCacheRaw both pass
        // 0.
        return NetworkHelper.httpsGetRawRequest(call, timestamp);
    }

    private static byte[] getCachedResponse(Context ctx, String call){

        // An answ starting with asset_ means the bytes are in a db_assets file. The row is read
        // once to test for this and again to get the reference. If the file cannot be read, the
        // result is null, not the reference text.
        if(ASSETS_IN_DB) {
            if(isSavedAsAsset(ctx, call))
                return getCachedAsAsset(ctx, getCachedAsAssetRef(ctx, call));
        }

        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        // Matches on call alone. If several releases cache the same call, the cursor's first row
        // is used, and the query sets no order.
        Cursor cs = db.query(false, "callCache", new String[]{"answ"}, "call = ?", new String[]{cleanCall(call)}, null, null, null, null);
        byte[] ret = cs.moveToFirst() ? cs.getBlob(0) : null;
        cs.close();
        SQLiteDBHelper.closeDB(DB_NAME);
        return ret;
    }

    private static byte[] getCachedAsset(Context ctx, String call){

        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        Cursor cs = db.query(false, "callCache", new String[]{"answ"}, "call = ?", new String[]{cleanCall(call)}, null, null, null, null);
        String assetRef = cs.moveToFirst() ? SEMCAUtils.blobToString(cs.getBlob(0)) : null;
        cs.close();

        //not found: retry with encoded backslashes (%5C) turned back into \ characters
        if(assetRef == null) {
            // For example, a call ending in a%5Cb.png is tried again as a\b.png, which matches
            // keys stored with raw backslashes.
            cs = db.query(false, "callCache", new String[]{"answ"}, "call = ?", new String[]{cleanCall(call).replace("%5C", "\\")}, null, null, null, null);
            assetRef = cs.moveToFirst() ? SEMCAUtils.blobToString(cs.getBlob(0)) : null;
            cs.close();
        }

        SQLiteDBHelper.closeDB(DB_NAME);

        if(assetRef != null)
            try {
                // Backslashes in the stored path become slashes, so img\x.png is read from
                // Assets/img/x.png under the external data path.
                return FileUtils.readFileToByteArray(new File(InitHelpers.getEXTDATAPATH(ctx) + "Assets/" + assetRef.replace("\\","/")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    private static String getCachedAssetURI(Context ctx, String call){
        // Unlike getCachedAsset, this has no %5C retry and does not check that the file exists; it
        // only builds the URI string.
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        Cursor cs = db.query(false, "callCache", new String[]{"answ"}, "call = ?", new String[]{cleanCall(call)}, null, null, null, null);
        String assetRef = cs.moveToFirst() ? SEMCAUtils.blobToString(cs.getBlob(0)) : null;
        cs.close();
        SQLiteDBHelper.closeDB(DB_NAME);

        if(assetRef != null)
            try {
                return "file://" + InitHelpers.getEXTDATAPATH(ctx) + "Assets/" + assetRef.replace("\\","/");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    private static String cleanCall(String call){
        // Removing these parameters makes keys independent of the requesting user. Every read and
        // write passes its call through here, so keys stay comparable.
        String[] queryParametersToRemove = {"user", "userToken"};
        return NetworkHelper.removeQueryParameters(call, queryParametersToRemove);
    }

    private static boolean isSavedAsAsset(Context ctx, String call){
        return getCachedAsAssetRef(ctx, call) != null;
    }

    private static byte[] getCachedAsAsset(Context ctx, String ref){

        if(ref != null)
            try {
                return FileUtils.readFileToByteArray(new File(InitHelpers.getEXTDATAPATH(ctx) + "db_assets/" + ref));
            } catch (Exception e) {
                e.printStackTrace();
            }

        return null;
    }

    private static String getCachedAsAssetRef(Context ctx, String call){

        String ref = null;

        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);

        Cursor cs = db.query(false, "callCache", new String[]{"answ"}, "call = ?", new String[]{cleanCall(call)}, null, null, null, null);
        if(cs.moveToFirst())
            ref = SEMCAUtils.blobToString(cs.getBlob(0));
        cs.close();

        SQLiteDBHelper.closeDB(DB_NAME);

        // Only answ values with the asset_ prefix count. For example, "asset_3f2a-..." gives
        // "3f2a-...". UUID text is hex digits and dashes, so replace removes just the prefix.
        if(ref != null && ref.startsWith("asset_")){
            return ref.replace("asset_","");
        }
        else
            return null;
    }

    private static byte[] saveCachedResponse(Context ctx, String release, String call, byte[] response){

        byte[] toBeSaved = response;

        // A null or empty response is neither stored nor returned, so callers see null for a
        // failed fetch.
        if(response == null || response.length == 0)
            return null;

        // The threshold is 1024*1024 = 1,048,576 bytes, so a 2,000,000-byte response goes to a
        // file and the row stores only its ASCII reference. If the write fails, saveCachedAsAsset
        // returns null, getBytes throws, and nothing is saved.
        if(response.length > 1024*1024){
            try {
                toBeSaved = saveCachedAsAsset(ctx, response).getBytes();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        ContentValues cv = new ContentValues();
        cv.put("release", release);
        cv.put("call", cleanCall(call));
        cv.put("answ", toBeSaved);
        cv.put("ts", SEMCAUtils.getTimestamp());

        // The previous answ for the same key is read before the replace, because afterwards only
        // the new row remains and the old file reference would be lost.
        Cursor old = db.query(false, "callCache", new String[]{"answ"}, "call = ? AND release = ?", new String[]{cleanCall(call), release}, null, null, null, null);
        String oldRef = old.moveToFirst() ? SEMCAUtils.blobToString(old.getBlob(0)) : null;
        old.close();
        try{
            // REPLACE overwrites any existing row with the same (call, release) key; the file that
            // row referred to goes with it.
            db.replaceOrThrow("callCache", null, cv);
            if (oldRef != null && oldRef.startsWith("asset_"))
                new File(InitHelpers.getEXTDATAPATH(ctx) + "db_assets/" + oldRef.replace("asset_", "")).delete();
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        SQLiteDBHelper.closeDB(DB_NAME);

        // Returns the original bytes, not toBeSaved, so callers get the content even when the row
        // holds only a reference.
        return response;
    }

    private static String saveCachedAsAsset(Context ctx, byte[] response){
        // A random UUID name keeps files from clashing. The db_assets folder is created by init,
        // and if it is missing FileOutputStream throws, so null is returned.
        String uuid = UUID.randomUUID().toString();

        try {
            try (FileOutputStream fos = new FileOutputStream(InitHelpers.getEXTDATAPATH(ctx)+"db_assets/"+uuid)) {
                fos.write(response);
            }
            return "asset_"+uuid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void updateCachedResponse(Context ctx, String call){
        // With no value, only ts is set to the current timestamp, and answ is left as stored.
        updateCachedResponse(ctx, call, null);
    }

    private static void updateCachedResponse(Context ctx, String call, byte[] value){
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);
        ContentValues cv = new ContentValues();

        if(value != null) {
            // Uses the same 1 MiB threshold as saveCachedResponse, and deletes the old file before
            // writing the new one.
            if (value.length > 1024 * 1024) {
                String oldRef = getCachedAsAssetRef(ctx, cleanCall(call));
                if (oldRef != null)
                    removeCachedAsAsset(ctx, oldRef);

                try {
                    value = saveCachedAsAsset(ctx, value).getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            cv.put("answ", value);
        }

        cv.put("ts", SEMCAUtils.getTimestamp());

        // Matches on call only, so the rows of every release for this call get the new answ and
        // ts.
        String[] args = {cleanCall(call)};
        db.update("callCache", cv, "call = ?", args);
        SQLiteDBHelper.closeDB(DB_NAME);
    }

    private static void removeCachedAsAsset(Context ctx, String ref){
        try {
            // File.delete reports failure by returning false, which is ignored here, so a missing
            // file is not an error.
            new File(InitHelpers.getEXTDATAPATH(ctx) + "db_assets/" + ref).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void removeCachedResponse(Context ctx, String call){

        // The file is removed before the rows, because once the rows are gone its reference can no
        // longer be found. The delete then matches on call only, so it removes the rows for every
        // release.
        String ref = getCachedAsAssetRef(ctx, cleanCall(call));
        if(ref != null)
            removeCachedAsAsset(ctx, ref);

        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME, DB_VERS);

        String[] args = {cleanCall(call)};
        db.delete("callCache", "call = ?", args);

        SQLiteDBHelper.closeDB(DB_NAME);
    }
}
