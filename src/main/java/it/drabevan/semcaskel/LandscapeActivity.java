/*
 * Full-screen host that shows one profile, gallery or video fragment. The three static builders
 * make the launch intent: each sets an "md" mode plus the extras that mode needs, and the video
 * builder also sets "ab_overlay". In onCreate, "ab_overlay" picks the overlay layout and starts
 * the action bar's auto-hide. Then initFragment switches on "md" and copies the same extras into
 * the fragment's arguments. The Handler, the show listener and the hide Runnable work together so
 * the bar reappears on a tap and hides again after AB_DELAY.
 */
package it.drabevan.semcaskel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.data.App;

import java.io.Serializable;
import java.util.List;

public class LandscapeActivity extends AppCompatActivity {

    /**
     * Builds the intent for profile mode. The POI list goes in through a Serializable cast, so the
     * list passed must be a Serializable implementation or the cast throws. initFragment reads the
     * extras back under the same keys "iti", "pois", "cached" and "single_page".
     */
    public static Intent forgeProfileBundle(Context ctx, Route route, List<ReleasePage> pois, boolean cached, boolean singlePage){
        Intent ret = new Intent(ctx, App.navigation.getLandscapeActivity());

        ret.putExtra("md", "profile");
        ret.putExtra("iti", route);
        ret.putExtra("pois", (Serializable) pois);
        ret.putExtra("cached", cached);
        ret.putExtra("single_page", singlePage);


        return ret;
    }

    /**
     * Gallery mode carries two parallel string arrays plus the cached flag. No "ab_overlay" is
     * set, so the standard layout with a fixed action bar is used.
     */
    public static Intent forgeGalleryBundle(Context ctx, String[] images, String[] dids, boolean cached){
        Intent ret = new Intent(ctx, App.navigation.getLandscapeActivity());


        ret.putExtra("md", "gallery");
        ret.putExtra("images", images);
        ret.putExtra("dids", dids);
        ret.putExtra("cached", cached);

        return ret;
    }

    /**
     * Video is the only mode that sets "ab_overlay", so only video playback gets the overlay
     * layout and the auto-hiding action bar.
     */
    public static Intent forgeVideoBundle(Context ctx, String vurl){
        Intent ret = new Intent(ctx, App.navigation.getLandscapeActivity());


        ret.putExtra("ab_overlay", true);
        ret.putExtra("md", "video");
        ret.putExtra("url", vurl);

        return ret;
    }

    /**
     * Milliseconds, as postDelayed expects, so the bar hides 2.5 s after opening or after the last
     * tap.
     */
    protected long AB_DELAY = 2500L;
    /**
     * Created in onCreate on the main thread and shared by showABListener, hideAB and onPause;
     * onPause checks it for null before use.
     */
    protected Handler hnd;

    /**
     * Shows the bar and restarts the countdown. removeCallbacks drops any pending hide first, so a
     * tap at 2.0 s hides the bar at 4.5 s, not at the first schedule's 2.5 s.
     */
    protected View.OnClickListener showABListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            getSupportActionBar().show();
            hnd.removeCallbacks(hideAB);
            hnd.postDelayed(hideAB, AB_DELAY);

        }
    };

    protected Runnable hideAB = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hnd = new Handler();


        // getExtras() is assumed non-null, which holds for intents made by the three builders.
        // When the flag is absent it defaults to false and the plain layout is used.
        setContentView(getIntent().getExtras().getBoolean("ab_overlay", false)?
                        R.layout.landscape_overlay_main :
                        R.layout.landscape_main);

        // Taps on the fragment placeholder bring the bar back. The first hide is scheduled here so
        // the bar disappears even if the user never taps.
        if(getIntent().getExtras().getBoolean("ab_overlay", false)){
           findViewById(R.id.fragmentPlaceholder).setOnClickListener(showABListener);
           hnd.postDelayed(hideAB, AB_DELAY);
        }


        // initAB must come after setContentView, because it looks up the toolbar in the inflated
        // layout.
        initAB();
        initFragment();
    }

    @SuppressWarnings("ConstantConditions")
    protected void initFragment(){
        Fragment f = null;

        // The mode string picks the fragment. Each case copies the extras its builder wrote into a
        // fresh argument Bundle under the same keys.
        switch(getIntent().getStringExtra("md")){
            case "profile" :
                // Any exception while getting or configuring the fragment is printed and
                // swallowed, leaving f null.
                try{
                    Fragment pf = App.navigation.getProfileFrag();
                    Bundle b = new Bundle();
                    b.putSerializable("iti", getIntent().getSerializableExtra("iti"));
                    b.putSerializable("pois", getIntent().getSerializableExtra("pois"));
                    b.putBoolean("cached", getIntent().getBooleanExtra("cached", false));
                    b.putBoolean("single_page", getIntent().getBooleanExtra("single_page", false));
                    pf.setArguments(b);
                    f = pf;
                } catch(Exception ex){ex.printStackTrace();}
                break;

            case "gallery" :
                try{
                    Fragment gf = App.navigation.getGalleryFragment();
                    Bundle b = new Bundle();
                    b.putStringArray("images", getIntent().getStringArrayExtra("images"));
                    b.putStringArray("dids", getIntent().getStringArrayExtra("dids"));
                    b.putBoolean("cached", getIntent().getBooleanExtra("cached", false));
                    gf.setArguments(b);
                    f = gf;
                } catch(Exception ex){ex.printStackTrace();}
                break;

            case "video" :
                try{
                    Fragment vf = App.navigation.getVideoFragment();
                    Bundle b = new Bundle();
                    b.putString("url", getIntent().getStringExtra("url"));
                    vf.setArguments(b);
                    f = vf;
                } catch(Exception ex){ex.printStackTrace();}
                break;

            // An unrecognised mode also leaves f null before the change call.
            default: break;
        }


        FragmentHelpers.changeFragment(getSupportFragmentManager(), f);
    }

    protected void initAB(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Together with the home handling in onOptionsItemSelected, this shows an up arrow that
        // acts as back.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A hide still pending at pause is dropped. Nothing in this class schedules it again until
        // the next tap on the placeholder.
        if(hnd != null) hnd.removeCallbacks(hideAB);
    }
}
