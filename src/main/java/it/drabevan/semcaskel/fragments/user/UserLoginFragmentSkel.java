/*
 * Login form that first loads app metadata, then lets the user log in, register or ask for
 * password recovery. onViewCreated hides the form behind a progress bar, fetches the metadata on a
 * worker thread and calls setupView on the UI thread. setupView shows a markdown header when the
 * metadata carries one. Login, recovery and privacy refresh share one pattern: a progress dialog,
 * a blocking call on a worker thread, then result handling on the UI thread only if the fragment
 * still has an activity and a view. A successful login ends in onLoginOk, which opens the profile
 * screen or pops back and runs the static onPostLogin callback.
 */
package it.drabevan.semcaskel.fragments.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.AppMetas;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

public class UserLoginFragmentSkel extends Fragment {

    /**
     * Subclasses may point this at another layout before onCreateView runs; that layout must still
     * contain every view id looked up in this class.
     */
    protected int LAYOUT_R = R.layout.user_login_fragment;

    /**
     * Static, so one callback is shared by all instances; it is also handed to the register
     * fragment. While it is null, a successful login leads to the profile screen.
     */
    public static Runnable onPostLogin = null;

    /**
     * Holds the most recently started worker. Each login or recovery attempt replaces it, so
     * onPause interrupts only the newest one.
     */
    private Thread loadThread;

    /**
     * Dispatches on the clicked view's id; any id not listed here is ignored.
     */
    private final View.OnClickListener buttonListener = view -> {
        if (view.getId()== R.id.btLogin){
            tryLogin();
        }else if (view.getId()== R.id.btRegister){
            FragmentHelpers.changeFragment(getActivity().getSupportFragmentManager(), App.navigation.getUserRegisterFragment(onPostLogin));
        }else if (view.getId()== R.id.btPasswordRecovery){
            tryPasswordRecovery();
        }

    };

    public UserLoginFragmentSkel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(LAYOUT_R, container, false);
        // The header and both labels get the standard font; each of the three buttons gets the
        // font and the shared click listener below.
        int[] labels = new int[]{R.id.lblUsername, R.id.lblPassword, R.id.txtHeader};
        for(int i=0; i<labels.length; ++i)
            ViewHelper.setTextFont(res.findViewById(labels[i]), AppConfig.STD_FONT);
        int[] buttons = new int[]{R.id.btLogin, R.id.btRegister, R.id.btPasswordRecovery};
        for(int i=0; i<buttons.length; ++i) {
            ViewHelper.setTextFont(res.findViewById(buttons[i]), AppConfig.STD_FONT);
            res.findViewById(buttons[i]).setOnClickListener(buttonListener);
        }
        // Tints the indeterminate progress bar with the theme accent colour.
        ViewHelper.setProgressIndeterminateColor(res.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return res;
    }

    /**
     * sets the title and loads the app metas before showing the form
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.login_title));
        // INVISIBLE rather than GONE keeps the form's space in the layout while the progress bar
        // shows.
        getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // The metadata fetch blocks; its result lands in the volatile cache, where setupView reads
        // it back through getAppMetas().
        loadThread = new Thread(() -> {
            //try init network stuff blocking call
            SEMCAVolatileCache.getOrRetrieveAppMetas();

            // After the blocking call the fragment may be gone. Then the UI is left untouched,
            // checked again on the UI thread.
            if (getActivity()==null || getView()==null)
                return;
            getActivity().runOnUiThread(() -> {
                if (getView()==null)
                    return;
                //set UI visibility
                getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                setupView();
            });
        });
        loadThread.start();
    }

    protected void setupView(){
        // Returns null when the metadata has no login header message; the header then keeps the
        // visibility it has in the layout.
        String loginMessage = AppMetas.hadUserLoginHeaderMessage(SEMCAVolatileCache.getAppMetas());
        if (loginMessage!=null){
            HTMLTextViewHelpers.initMarkdownTextView(((TextView)getView().findViewById(R.id.txtHeader)), loginMessage, null);
            getView().findViewById(R.id.txtHeader).setVisibility(View.VISIBLE);
        }
    }

    protected void tryLogin(){
        final String username = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
        final String password = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
        // An empty username or password gets the same login_failed toast as a rejected login, and
        // no network call is made.
        if( username.isEmpty() || password.isEmpty() ){
            Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is created before the worker starts and is dismissed first in the result
        // handler on the UI thread.
        final AlertDialog pro = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        ViewHelper.forceCloseKeyboard(getView());
        loadThread = new Thread(() -> {
            // The result is read as follows: null means success, "COMM" means a communication
            // error, and any other string means a rejected login.
            final String loginRes= SEMCAUser.login(username, password);
            if (getActivity()==null || getView()==null)
                return;
            getActivity().runOnUiThread(() -> {
                pro.dismiss();
                if (loginRes==null){
                    //user OK
                    if (AppConfig.FEAT_USER_PRIVACY2 && !SEMCAUser.getUserProfile().isPrivacyValid()) //privacy consent must be refreshed
                        onPrivacyNotValid();
                    else
                        onLoginOk();
                }else if ("COMM".equals(loginRes)){
                    //only comm error
                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
                // Cleared once the result has been handled, so a later onPause has nothing to
                // interrupt.
                loadThread = null;
            });
        });
        loadThread.start();
    }

    /**
     * Builds a dialog that cannot be cancelled, so the user must choose logout or save. Logout
     * only logs the user out and does not reach onLoginOk. Save passes the optional checkbox's
     * state to refreshPrivacy.
     */
    protected void onPrivacyNotValid(){
        Context ctx=getContext();
        View privV = getPrivacyNotValidAlertView(ctx);
        android.app.AlertDialog ad = new android.app.AlertDialog.Builder(ctx, R.style.Base_Theme_AppCompat_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(ctx.getString(R.string.privacy2_refresh_title))
                .setView(privV)
                .setNeutralButton(R.string.logout_title, (dialog, which) -> {  SEMCAUser.logout(); })
                .setPositiveButton(R.string.privacy2_bt_save, (dialog, which) -> refreshPrivacy(ViewHelper.getCheckboxCheck(privV.findViewById(R.id.chkPrivacyOpt))))
                .create();
        ad.show();
    }

    protected View getPrivacyNotValidAlertView(Context ctx) {
        // Inflated without a parent because it becomes the dialog's content. The required-consent
        // box is forced checked and disabled, so only chkPrivacyOpt carries a choice.
        View privV = LayoutInflater.from(ctx).inflate(R.layout.alert_privacy2, null, false);
        ((CheckBox)privV.findViewById(R.id.chkPrivacyReq)).setChecked(true);
        ((CheckBox)privV.findViewById(R.id.chkPrivacyReq)).setEnabled(false);
        privV.findViewById(R.id.btPrivacyRead).setOnClickListener(v -> {
            // Returns null when the metadata has no policy URL; the read button then does nothing.
            String privU = AppMetas.hasPrivacyPolicyURL(SEMCAVolatileCache.getAppMetas());
            if (privU!=null){
                IntentHelper.openWeb(getActivity(), privU);
            }
        });
        return privV;
    }


    protected void refreshPrivacy(boolean options){
        final AlertDialog pro = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        new Thread(() -> {
            // The first argument is always true, matching the locked required checkbox, and
            // options carries the optional one. No return value is read, and the flow goes on to
            // onLoginOk once the call returns.
            SEMCAUser.privacyRefresh( true, options );
            if (getActivity()==null || getView()==null)
                return;
            getActivity().runOnUiThread(() -> {
                pro.dismiss();
                onLoginOk();
            });
        }).start();
    }

    protected void onLoginOk(){
        // Push tags are refreshed before leaving the form.
        App.refreshPushTags();
        Toast.makeText(getActivity(), R.string.login_done, Toast.LENGTH_SHORT).show();
        // Example: with onPostLogin set, one back-stack entry is popped and then the callback
        // runs; with it null, the profile fragment replaces this one.
        if (onPostLogin == null){
            //go to profile
            FragmentHelpers.changeFragment(getParentFragmentManager(), App.navigation.getUserProfileFragment());
        } else {
            //invoke back and run
            FragmentHelpers.popBackStack(getParentFragmentManager(), 1);
            onPostLogin.run();
        }
    }

    private void tryPasswordRecovery(){
        final String username = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
        // Recovery works from the username field alone; an empty field shows a hint toast and no
        // network call is made.
        if( username.isEmpty() ){
            Toast.makeText(getActivity(), R.string.password_recovery_message, Toast.LENGTH_LONG).show();
            return;
        }
        final AlertDialog pro = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        loadThread = new Thread(() -> {
            final String resM= SEMCAUser.passwordRecovery(username);
            if (getActivity()==null || getView()==null)
                return;
            getActivity().runOnUiThread(() -> {
                pro.dismiss();
                // An empty string means success. "COMM" and any unrecognised reply both show the
                // generic communication error, while "KO-UNKNOWN-EMAIL" gets its own message.
                if ("".equals(resM)){
                    // The keyboard is closed only on success, so after an error the user can edit
                    // the field straight away.
                    ViewHelper.forceCloseKeyboard(getView());
                    Toast.makeText(getActivity(), R.string.password_recovery_done, Toast.LENGTH_SHORT).show();
                }else if ("COMM".equals(resM)){
                    //only comm error
                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                }else if ("KO-UNKNOWN-EMAIL".equals(resM)){
                    Toast.makeText(getActivity(), R.string.password_recovery_unknown, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                }
            });
        });
        loadThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupts the pending worker and drops the reference; whether the blocking call stops
        // early depends on it responding to interrupts.
        if (loadThread!=null){
            loadThread.interrupt();
            loadThread =null;
        }
        // Closes the keyboard so it does not stay open over the next screen.
        ViewHelper.forceCloseKeyboard(getView());
    }
}
