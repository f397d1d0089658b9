/*
 * Runs a single cancel action chosen by the "type" extra and then closes right away without
 * showing any content. The static builders create the three intent kinds: one stops a given
 * service, one removes a stored map tile region for a release page, and one starts deleting a
 * single serialized map item. After both map cases, the favorites map notification is cleared.
 */
package it.drabevan.semcaskel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mapbox.common.TileStore;

import it.drabevan.android.midalib.helpers.SerializationHelpers;
import it.drabevan.semcaskel.data.FavoritesStorage;

import java.io.Serializable;

public class AborterReceiver extends Activity {

    public static Intent getReleaseAbort(Context ctx, Intent srv) {
        Intent I = new Intent(ctx, AborterReceiver.class);
        I.putExtra("type", "service");
        I.putExtra("service", srv);
        return I;
    }

    public static Intent getMapAbort(Context ctx, String idRelease, String idPage) {
        Intent I = new Intent(ctx, AborterReceiver.class);
        I.putExtra("type", "map");
        I.putExtra("idRelease", idRelease);
        I.putExtra("idRoute", idPage);
        return I;
    }

    /**
     * The item is stored as a Base64 string of its serialized form, and onCreate decodes it back
     * before calling startMapDelete.
     */
    public static Intent getMapAbort(Context ctx, Serializable item) {
        Intent I = new Intent(ctx, AborterReceiver.class);
        I.putExtra("type", "mapsingle");
        I.putExtra("item", SerializationHelpers.serializeStringB64(item));
        return I;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() != null) {
            if ("service".equals(getIntent().getStringExtra("type")))
                stopService((Intent) getIntent().getExtras().get("service"));
            else if ("map".equals(getIntent().getStringExtra("type"))) {
                TileStore store = TileStore.create();
                // The region key is built from the release id and from the page id stored under
                // "idRoute". It must match the key the region was created with, or nothing is
                // removed.
                store.removeTileRegion("RELEASE_ID_" + getIntent().getStringExtra("idRelease") + "_PAGE_ID_" + getIntent().getStringExtra("idRoute"));
                FavoritesStorage.mapnotClear(this);
            } else if ("mapsingle".equals(getIntent().getStringExtra("type"))) {
                FavoritesStorage.startMapDelete(SerializationHelpers.deserializeStringB64(getIntent().getStringExtra("item")), null);
                FavoritesStorage.mapnotClear(this);
            }
        }
        // finish is reached on every path, including an unknown or missing type, so the activity
        // never stays open.
        finish();
    }
}
