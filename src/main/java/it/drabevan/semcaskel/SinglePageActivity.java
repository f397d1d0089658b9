/*
 * Generic one-fragment screen driven by an arbitrary content object. forgeBundle puts that object
 * and a cached-only flag into the intent. onCreate sets up the toolbar, reads both extras back and
 * asks App.navigation.dispatchFragment which fragment matches the object, then loads that fragment
 * into the container.
 */
package it.drabevan.semcaskel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.io.Serializable;

/**
 * Contenitore generico per un singolo fragment.
 *
 * Il fragment viene scelto da App.navigation in base all'oggetto figlio passato nell'intent.
 */
public class SinglePageActivity extends AppCompatActivity {

    /**
     * child goes in through a Serializable cast, so it must be Serializable or the cast throws.
     * onCreate reads it back under "child".
     */
    public static Intent forgeBundle(Context ctx, Object child, boolean cachedOnly){
        Intent ret = new Intent(ctx, App.navigation.getSinglePageActivity());

        ret.putExtra("child", (Serializable) child);
        ret.putExtra("cached", cachedOnly);

        return ret;
    }

    /**
     * The deserialised content object, kept after onCreate has passed it to dispatchFragment.
     */
    protected Object child;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.singlepage_activity);

        // Progress bar
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // AB
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The toolbar's own progress bar is hidden. prgBar, tinted above, is the one this screen
        // shows.
        findViewById(R.id.toolbar_progress_bar).setVisibility(View.GONE);
        ABSHelper.setTitleWithFont(getSupportActionBar(), AppConfig.AB_FONT, App.APP_NAME);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Estrai il figlio
        child = getIntent().getSerializableExtra("child");

        //Estrai il fragement dal navigation
        Fragment f = App.navigation.dispatchFragment(child, getIntent().getBooleanExtra("cached", false));

        //Carica il fragment
        FragmentHelpers.changeFragment(getSupportFragmentManager(), f);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else return super.onOptionsItemSelected(item);
    }


}
