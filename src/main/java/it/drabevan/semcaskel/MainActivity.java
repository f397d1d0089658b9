/*
 * Abstract main screen that owns the toolbar, a navigation drawer and one fragment container.
 * onCreate builds the views, toolbar and drawer in order, registers the back-stack listener and
 * then passes its own intent to onNewIntent. There a deep link is either followed or the home page
 * is opened when the container is empty. Drawer taps reach menuListener, which calls an open*
 * method; each marks its menu entry through selectMenuItem and swaps the root fragment. The
 * back-stack listener switches the toolbar between drawer icon and up arrow, and both paths end in
 * onBackPressed. An image request keeps its listener in myImageRequestCb until onActivityResult
 * delivers the picked bitmap.
 */
package it.drabevan.semcaskel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.dhaval2404.imagepicker.ImagePicker;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ImageHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.AppMetas;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.DeepLinkHelper;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.fragments.events.EventiListFragmentSkel;
import it.drabevan.semcaskel.service.IAPServiceHelper;
import it.drabevan.semcaskel.service.ReleaseDownloaderService;

/**
 * L'Activity principale contiene:
 *  - La MainApp Bar.
 *  - Il Drawer contenente il menu.
 *  - Un placeholder per il fragment
 */
public abstract class MainActivity extends AppCompatActivity {

    /**
     * Views
     */
    protected DrawerLayout mDrawer;
    /**
     * Created in initDrawer. backStackListener, onPostCreate and onConfigurationChanged all
     * dereference it, so they rely on initDrawer having run in onCreate.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Layout inflated into drawerFrame by initDrawer. A subclass can change it before onCreate
     * reaches initDrawer to supply its own menu, as long as it keeps the mn* ids that initMenu and
     * refreshMenu look up.
     */
    protected int LAYOUT_DRAWER_R = R.layout.drawer_menu_main;

    /**
     * Listener
     */
    public interface ImageRequestListener {
        /**
         * Called once with the resized bitmap when the image picker returns RESULT_OK.
         */
        void onResult(Bitmap img);
    }

    /**
     * With an empty back stack the root screen shows the drawer indicator. With one or more
     * entries it shows the up arrow, whose click goes to navigationListener and pops one entry.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    } else {
                        mDrawerToggle.setDrawerIndicatorEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                }
            };


    /**
     * Handles toolbar navigation clicks while the drawer indicator is off, that is, while the back
     * stack is not empty.
     */
    protected View.OnClickListener navigationListener = (View v)-> onBackPressed();


    /**
     * Every state other than idle (dragging or settling) re-checks connectivity, so menu entries
     * are enabled or disabled as the drawer starts to open.
     */
    protected DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
            if(newState != DrawerLayout.STATE_IDLE) refreshMenuOnOpening();
        }
    };

    /**
     * Maps each known menu id to its open method, and any other id to the extraMenuListener hook.
     * The drawer is closed after every click, whichever branch ran.
     */
    protected View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if(id == R.id.mnPubblicazioni) openReleaseEntryPage();
            else if(id == R.id.mnPubbOffline) openOfflineEntryPage();
            else if(id == R.id.mnEventi) openEventList();
            else if(id == R.id.mnServizi) openServices();
            else if(id == R.id.mnCredits) openCredits();
            else if(id == R.id.mnUser) openUser();
            else extraMenuListener(view);



            mDrawer.closeDrawers();
        }
    };

    /**
     * Set by startImageRequest and cleared in onActivityResult after a successful delivery.
     */
    protected ImageRequestListener myImageRequestCb = null;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to come before initAB, initDrawer and initMenu, which all look up
        // views in activity_main and in the drawer menu.
        super.onCreate(savedInstanceState);

        // Init della vista
        setContentView(R.layout.activity_main);

        // Init progress bar
        setProgressVisibile(false);

        // Init dell'Actionbar
        initAB();

        // Monitor eventi di cambio fragment
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Init del servizio di acquisto IAP
        if(AppConfig.FEAT_RELEASE_PREMIUM) IAPServiceHelper.initIAPService(this);

        // Check sui servizi in esecuzione
        checkServices();

        // Init del drawer
        initDrawer();

        //Refresh del menu
        initMenu();


        // Checked only when the second-privacy feature is on and a user is logged in with a
        // profile whose privacy is not valid; the dialog then blocks the UI until the user
        // chooses.
        if(AppConfig.FEAT_USER_PRIVACY2 && SEMCAUser.isLoggedIn() && !SEMCAUser.getUserProfile().isPrivacyValid()){
            onPrivacyNotValid();
        }


        // Navigazione: a restored activity already holds the screens its deep link opened.
        if (savedInstanceState != null) getIntent().removeExtra(SplashActivity.DEEP_LINK_EXTRA_KEY);
        // Sends the launch intent through the same path as later intents. On a restored activity
        // with a non-empty container it then opens nothing new.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent it){
        super.onNewIntent(it);

        // A deep link is followed only while the device is online. Offline, the extra is left in
        // place and control falls to the home-page check below.
        if(it.hasExtra(SplashActivity.DEEP_LINK_EXTRA_KEY) && HardwareHelper.isDeviceOnline(this)) {
            Fragment f = DeepLinkHelper.startFromDeepLink(it.getStringExtra(SplashActivity.DEEP_LINK_EXTRA_KEY), App.navigation);
            // Followed once: a recreated activity must not replay it.
            it.removeExtra(SplashActivity.DEEP_LINK_EXTRA_KEY);

            // A link that yields no fragment falls through to the home-page check.
            if (f != null) {

                // An event-list link clears any back stack and makes the event list the root
                // screen. Any other fragment is pushed with back on top of a release entry page,
                // created first when the container is empty. On a cold start this leaves one
                // back-stack entry, so the toolbar shows the up arrow.
                if(f instanceof EventiListFragmentSkel){
                    if(!FragmentHelpers.isContainerEmpty(getSupportFragmentManager())) FragmentHelpers.clearBackStack(getSupportFragmentManager());
                    openEventList();
                } else{
                    if(FragmentHelpers.isContainerEmpty(getSupportFragmentManager())) openReleaseEntryPage();
                    FragmentHelpers.changeFragmentWithBack(getSupportFragmentManager(), f);
                }

                return;
            }
        }

        // Only an empty container opens the home page, so a later intent without a link keeps the
        // current screen.
        if(FragmentHelpers.isContainerEmpty(getSupportFragmentManager())) openHomePage();

    }

    /**
     * Whenever the download service is not running, the stored downloading marker is reset to
     * null, so it cannot outlive the service.
     */
    protected void checkServices(){
        // Download
        if(!IntentHelper.isMyServiceRunning(this, ReleaseDownloaderService.class)) LocalStorage.setSomethingDownloading(null);
    }

    /**
     * A non-cancellable dialog with two ways out: logout, or save. Save sends the state of the
     * optional consent checkbox to refreshPrivacy.
     */
    protected void onPrivacyNotValid(){
        View dlgView = getPrivacyNotValidAlertView(this);

        new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(getString(R.string.privacy2_refresh_title))
                .setView(dlgView)
                .setNeutralButton(R.string.logout_title, (DialogInterface dialog, int which)-> SEMCAUser.logout() )
                .setPositiveButton(R.string.privacy2_bt_save, (DialogInterface dialog, int which)-> refreshPrivacy(ViewHelper.getCheckboxCheck(dlgView.findViewById(R.id.chkPrivacyOpt)) ))
                .create().show();

    }

    @SuppressLint("InflateParams")
    protected View getPrivacyNotValidAlertView(Context ctx){
        // Inflated without a parent because the dialog builder adds it through setView.
        View dlgView = LayoutInflater.from(ctx).inflate(R.layout.alert_privacy2, null, false);
        // The required consent is always sent as true (refreshPrivacy), so its box is checked and locked.
        ((CheckBox) dlgView.findViewById(R.id.chkPrivacyReq)).setChecked(true);
        dlgView.findViewById(R.id.chkPrivacyReq).setEnabled(false);

        // Opens the privacy policy in a browser only when the app metas provide a URL; otherwise
        // the button does nothing.
        dlgView.findViewById(R.id.btPrivacyRead).setOnClickListener((View v)-> {
            String url = AppMetas.hasPrivacyPolicyURL(SEMCAVolatileCache.getAppMetas());
            if(url != null) IntentHelper.openWeb(MainActivity.this, url);
        });

        return dlgView;
    }

    protected void refreshPrivacy(boolean optIn){
        // The progress dialog stays up while the privacy update runs, and is dismissed when it
        // finishes.
        final androidx.appcompat.app.AlertDialog progressDialog = SimpleProgressDialog.simpleLightProgressDialog(this, AppTheme.COLOR_ACCENT_R);

        // The refresh runs on a new thread. Dismissal is posted back with runOnUiThread because
        // dialogs must be touched on the UI thread. The required consent is always passed as true,
        // and optIn comes from the checkbox.
        new Thread(() -> {
            SEMCAUser.privacyRefresh(true, optIn);
            runOnUiThread(progressDialog::dismiss);
        }).start();
    }

    /**
     * Inizializza la barra principale dell'app.
     */
    protected void initAB(){
        // The navigation listener set below handles up-arrow clicks while the back stack is not
        // empty.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(navigationListener);

        // Progress bar
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.toolbar_progress_bar), AppTheme.COLOR_ACCENT_R);
    }



    /**
     * Inizializza il drawer
     */
    protected void initDrawer() {
        // Menu
        LayoutInflater inflater = getLayoutInflater();
        // attachToRoot is true, so the menu views go straight into drawerFrame. They must exist
        // before the mn* lookups below and in initMenu.
        inflater.inflate(LAYOUT_DRAWER_R, ((ViewGroup) findViewById(R.id.drawerFrame)), true);

        // When the user feature is off, the user entry is removed from the layout.
        findViewById(R.id.mnUser).setVisibility(AppConfig.FEAT_USER ? View.VISIBLE : View.GONE);

        // Init del drawer layout
        mDrawer = findViewById(R.id.drawerLayout);
        // Binds the drawer to the toolbar's navigation button and supplies the hamburger indicator
        // that backStackListener turns on and off.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawer,
                ((Toolbar) findViewById(R.id.toolbar)),
                R.string.drawer_open,
                R.string.drawer_close);

        // drawerListener, added here, and the toggle, set below, both receive drawer events: one
        // refreshes the menu, the other animates the indicator.
        mDrawer.addDrawerListener(drawerListener);
        mDrawerToggle.setToolbarNavigationClickListener(navigationListener);
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(false);

        initMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after restore so the indicator matches the drawer's open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Aggiunge il listener agli item del menu
     */
    protected void initMenu(){
        // Every entry shares menuListener, which tells them apart by view id.
        findViewById(R.id.mnEventi).setOnClickListener(menuListener);
        findViewById(R.id.mnPubblicazioni).setOnClickListener(menuListener);
        findViewById(R.id.mnPubbOffline).setOnClickListener(menuListener);
        findViewById(R.id.mnServizi).setOnClickListener(menuListener);
        findViewById(R.id.mnCredits).setOnClickListener(menuListener);
        findViewById(R.id.mnUser).setOnClickListener(menuListener);
    }

    /**
     * Enables or disables each entry and its label together. The offline-publications entry is
     * never touched, so it stays usable offline. The user entry also stays enabled while a user is
     * logged in, e.g. offline and logged in gives a disabled events entry but an enabled user
     * entry.
     */
    protected void refreshMenu(boolean enabled){
        findViewById(R.id.mnEventi).setEnabled(enabled);
        findViewById(R.id.mnEventi).findViewById(R.id.lblMenu).setEnabled(enabled);

        findViewById(R.id.mnPubblicazioni).setEnabled(enabled);
        findViewById(R.id.mnPubblicazioni).findViewById(R.id.lblMenu).setEnabled(enabled);

        findViewById(R.id.mnServizi).setEnabled(enabled);
        findViewById(R.id.mnServizi).findViewById(R.id.lblMenu).setEnabled(enabled);

        findViewById(R.id.mnCredits).setEnabled(enabled);
        findViewById(R.id.mnCredits).findViewById(R.id.lblMenu).setEnabled(enabled);

        findViewById(R.id.mnUser).setEnabled(enabled || SEMCAUser.isLoggedIn());
        findViewById(R.id.mnUser).findViewById(R.id.lblMenu).setEnabled(enabled || SEMCAUser.isLoggedIn());
    }

    protected void refreshMenuOnOpening(){
        // Connectivity decides the state, so offline users are steered to offline content.
        refreshMenu(HardwareHelper.isDeviceOnline(this));
    }

    /**
     * Marks at most one entry as selected. An id that matches no string, such as one from an extra
     * menu item, deselects all six.
     */
    protected void selectMenuItem(String id){
        findViewById(R.id.mnEventi).setSelected(id.equals("evts"));
        findViewById(R.id.mnPubblicazioni).setSelected(id.equals("pubbs"));
        findViewById(R.id.mnPubbOffline).setSelected(id.equals("pubbsOff"));
        findViewById(R.id.mnServizi).setSelected(id.equals("servs"));
        findViewById(R.id.mnCredits).setSelected(id.equals("credits"));
        findViewById(R.id.mnUser).setSelected(id.equals("user"));
    }

    /**
     * Hook for subclasses whose drawer layout adds entries; by default, unknown ids are ignored.
     */
    protected void extraMenuListener(View v){}

    /**
     * L'entry page dell'app
     */
    public void openHomePage() {
        // Online starts on the release pager, offline on the offline or favourites list.
        if(HardwareHelper.isDeviceOnline(this)) openReleaseEntryPage();
        else openOfflineEntryPage();

    }

    /**
     * changeFragment is used without back, so menu screens replace the root rather than stacking.
     */
    public void openReleaseEntryPage() {
        selectMenuItem("pubbs");

        //Apri il fragment con il view pager
        FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getReleasePagerFrag());
    }


    /**
     * With favourites enabled the favourites list replaces the offline release list.
     */
    public void openOfflineEntryPage() {
        selectMenuItem("pubbsOff");

        //Apri il fragment con la lista dell'offline
        if(!AppConfig.FEAT_FAVORITES) FragmentHelpers.changeFragment(getSupportFragmentManager(), FragmentCreator.forgeOfflineReleaseFragment(this));
        else FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getFavoritesListFrag());
    }

    public void openEventList() {
        selectMenuItem("evts");

        FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getEventiListFrag());
    }

    public void openServices() {
        selectMenuItem("servs");

        FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getServicesMapFrag(this));
    }

    public void openCredits() {
        selectMenuItem("credits");

        FragmentHelpers.changeFragment(getSupportFragmentManager(), FragmentCreator.forgePageFragment("credits", getString(R.string.credits)));
    }

    /**
     * Shows the profile when logged in, otherwise the login fragment with no callback.
     */
    public void openUser() {
        selectMenuItem("user");

        FragmentHelpers.changeFragment(getSupportFragmentManager(),
                SEMCAUser.isLoggedIn() ?
                        App.navigation.getUserProfileFragment() :
                        App.navigation.getUserLoginFragment(null));
    }

    /**
     * Apre il profilo utente (o il login) aggiungendolo al backstack.
     */
    public void openUserOnStack(Runnable callback) {
        // Unlike openUser, this pushes onto the back stack so back returns to the caller. The
        // callback is passed only to the login fragment.
        FragmentHelpers.changeFragmentWithBack(getSupportFragmentManager(),
                SEMCAUser.isLoggedIn() ?
                        App.navigation.getUserProfileFragment() :
                        App.navigation.getUserLoginFragment(callback));
    }

    /**
     * Only one request can be pending; a second call replaces the earlier listener.
     */
    public void startImageRequest(ImageRequestListener listener){
        myImageRequestCb = listener;

        ImagePicker.Companion.with(this).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to super. A picker result that is not OK leaves the listener set
        // and never calls it.
        if (ImagePicker.REQUEST_CODE == requestCode) {

            if (resultCode == Activity.RESULT_OK) {

                Uri fileUri = data.getData();
                // The picked file's Uri is turned into a bitmap by ImageHelper before the listener
                // is called.
                myImageRequestCb.onResult(ImageHelper.getAlmostResizedBitmap(this, fileUri));
                myImageRequestCb = null;
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // Pops one fragment while any are stacked. At the root it finishes the activity, bypassing
        // the default back handling.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: the IAP service is destroyed only under the same feature flag that
        // initialised it.
        super.onDestroy();

        // IAP closing
        if(AppConfig.FEAT_RELEASE_PREMIUM) IAPServiceHelper.destroyIAPService(this);
    }

    public void setProgressVisibile(boolean visible){
        // Controls the toolbar's progress bar, which onCreate hides at startup.
        findViewById(R.id.toolbar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
