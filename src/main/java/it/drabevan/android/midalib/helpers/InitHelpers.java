// Stand-in for midalib's InitHelpers (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.content.Context;

import java.io.File;

/**
 * The app's data and cache folders, as paths ending in "/". The external app-specific folders
 * are used when present, the internal ones otherwise.
 */
public class InitHelpers {

    private static String EXTDATAPATH = null;
    private static String CACHEDATAPATH = null;

    public static void initEXTDATAPATH(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        EXTDATAPATH = folder(dir != null ? dir : ctx.getFilesDir());
    }

    public static void initCACHEDATAPATH(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        CACHEDATAPATH = folder(dir != null ? dir : ctx.getCacheDir());
    }

    public static String getEXTDATAPATH(Context ctx) {
        if (EXTDATAPATH == null)
            initEXTDATAPATH(ctx);
        return EXTDATAPATH;
    }

    public static String getCACHEDATAPATH(Context ctx) {
        if (CACHEDATAPATH == null)
            initCACHEDATAPATH(ctx);
        return CACHEDATAPATH;
    }

    private static String folder(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
