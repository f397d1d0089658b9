/*
 * Edits the signed-in user's name, nickname, extra profile fields and privacy consents, then sends
 * them to the server. onCreateView fills the fixed fields from SEMCAUser's profile and shows or
 * hides the nickname and privacy widgets according to AppConfig flags. When loadProfileMetas is
 * set, onViewCreated loads the profile metadata on a worker thread and builds one row per
 * attribute into llProfile. Tapping update runs checkData, collects the values (the extra rows
 * through profileRows) and calls SEMCAUser.update on another worker thread, which posts its result
 * back to the UI thread. workerThread holds whichever thread was started last, so onPause can
 * interrupt it.
 */
package it.drabevan.semcaskel.fragments.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.AppMetas;
import it.drabevan.android.semcalib.model.MyUserUtils;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("java:S1192")
public class UserUpdateFragmentSkel extends Fragment {

    // variabili generali
    private Thread workerThread;

    // variabili profilo
    protected JSONArray profileMetas = null;
    /**
     * Off by default, so no extra profile rows are built; it is protected so that a subclass can
     * set it before onViewCreated runs.
     */
    protected boolean loadProfileMetas = false;
    /**
     * Maps each field name from MyUserUtils.getFieldName to its row view. initProfileFields builds
     * it and tryUpdate reads it. It stays null until initProfileFields runs with non-null
     * profileMetas.
     */
    protected Map<String, View> profileRows = null;

    // variabili UI
    protected int LAYOUT_R = R.layout.user_update_fragment;

    // fragment override
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ottieni la GUI
        View ret = inflater.inflate(LAYOUT_R, container, false);

        // set-up del font
        for (int rId : new int[]{R.id.lblFirstname, R.id.lblLastname, R.id.lblNickname, R.id.lblUsername, R.id.btUpdate})
            ViewHelper.setTextFont(ret.findViewById(rId), AppConfig.STD_FONT);
        // nasconde il nickname se non previsto
        ret.findViewById(R.id.lblNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);
        // The nickname field is still filled below even when hidden, and tryUpdate still sends
        // whatever it holds; checkData skips it under the same flag.
        ret.findViewById(R.id.edNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);
        ((EditText) ret.findViewById(R.id.edFirstname)).setText(SEMCAUser.getUserProfile().getFirstName());
        ((EditText) ret.findViewById(R.id.edLastname)).setText(SEMCAUser.getUserProfile().getLastName());
        ((EditText) ret.findViewById(R.id.edNickname)).setText(SEMCAUser.getUserProfile().getNick());
        ((EditText) ret.findViewById(R.id.edUsername)).setText(SEMCAUser.getUserProfile().getEmail());
        // The privacy widgets get their font and their click listener only in this branch, so
        // btPrivacyRead does nothing unless the flag is on.
        if (AppConfig.FEAT_USER_PRIVACY2) {
            for (int rId : new int[]{R.id.chkPrivacyReq, R.id.chkPrivacyOpt, R.id.btPrivacyRead})
                ViewHelper.setTextFont(ret.findViewById(rId), AppConfig.STD_FONT);
            ret.findViewById(R.id.btPrivacyRead).setOnClickListener(itemListener);
            ret.findViewById(R.id.boxPrivacy2).setVisibility(View.VISIBLE);
        } else {
            ret.findViewById(R.id.boxPrivacy2).setVisibility(View.GONE);
        }

        // abilita action per btUpdate
        ret.findViewById(R.id.btUpdate).setOnClickListener(itemListener);

        // set-up
        ViewHelper.setProgressIndeterminateColor(ret.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R); // progress bar color

        // ritorna il GUI
        return ret;
    }

    /**
     * The title is set again each time the view is created, not once per fragment instance.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.user_update_title));

        // profileMetas is a field and so outlives the view; if the view is recreated on the same
        // instance, the loaded metadata is reused and the rows are rebuilt without a network round
        // trip.
        if (loadProfileMetas) {
            // verifica se deve caricare/caricato meta profilo
            if (profileMetas == null) {
                // esegui caricamento in un thread
                getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
                // The form stays hidden behind the progress bar until the worker reports back; on
                // failure it is never shown, because the fragment navigates home.
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                // The app metas are obtained from the cache first, and the profile metadata is
                // read after that call returns; both calls run off the UI thread.
                workerThread = new Thread(() -> {
                    // attende caricamento metadati app
                    SEMCAVolatileCache.getOrRetrieveAppMetas();
                    // load user profile metás
                    profileMetas = MyUserUtils.getUserProfileFromAppMeta();
                    // Only whether strRes is null matters: "" marks metadata loaded, null marks
                    // failure.
                    final String strRes = profileMetas != null ? "" : null;
                    // popola profilo
                    if (getActivity() != null && getView() != null) {
                        getActivity().runOnUiThread(() -> {
                            // The view may have been destroyed since the check above.
                            if (getView() == null) return;
                            // The failure branch casts the host to MainActivity to open the home
                            // page, so this fragment must be hosted by MainActivity.
                            if (strRes != null) {
                                // set-up GUI
                                getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                                getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                                initProfileFields((LinearLayout) getView().findViewById(R.id.llProfile));
                            } else {
                                // errore
                                Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                                ((MainActivity) getActivity()).openHomePage();
                            }
                        });
                    }
                });
                // The thread is kept in workerThread so that onPause can interrupt it.
                workerThread.start();
            } else {
                // inizializza i campi profilo
                initProfileFields((LinearLayout) getView().findViewById(R.id.llProfile));
            }
        }
    }

    // action performed
    private final View.OnClickListener itemListener = v -> {
        // One listener serves both buttons and dispatches on the clicked view's id.
        int id = v.getId();
        // update button
        if (id == R.id.btUpdate) {
            tryUpdate();
        }
        // privacy stuff
        else if (id == R.id.btPrivacyRead) {
            if (AppConfig.FEAT_USER_PRIVACY2) {
                // Returns the policy URL, or null, in which case the tap does nothing.
                String urlPrivacy = AppMetas.hasPrivacyPolicyURL(SEMCAVolatileCache.getAppMetas());
                if (urlPrivacy != null) IntentHelper.openWeb(getActivity(), urlPrivacy);
            }
        }
    };

    /**
     * Creates a fresh map on each call and appends rows to ll, so the caller gives a container
     * without earlier rows. Attributes whose row comes back null are neither shown nor mapped. If
     * two attributes share a field name, both rows are shown but only the later one stays in the
     * map.
     */
    protected void initProfileFields(LinearLayout ll) {
        if (profileMetas != null) {
            profileRows = new HashMap<>();

            // The user's stored profile object is passed both to the row factory and to
            // initProfileRow, so existing values can prefill the rows.
            JSONObject profile = SEMCAUser.getUserProfile().getProfile();
            for (int i = 0; i < profileMetas.length(); i++) {
                JSONObject attr = profileMetas.optJSONObject(i);

                // ottieni view
                View v = UserRegisterFragmentSkel.getProfileRow(ll, attr, profile);
                if (v != null) {
                    // The map key is the attribute's field name; tryUpdate later uses this map to
                    // read back the entered values.
                    profileRows.put(MyUserUtils.getFieldName(attr), v);
                    // (eventuale) inizializzazione della riga
                    initProfileRow(v, attr, profile);
                    // inserisci view
                    ll.addView(v);
                }
            }
        }
    }

    /**
     * Subclass hook, called after a row is built and before it is added to the layout; here it
     * does nothing.
     */
    protected void initProfileRow(View v, JSONObject attr, JSONObject profile) {
        // (stub)
    }

    // valida dati inseriti
    private boolean checkData() {
        // firstname
        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edFirstname)))) {
            // The checks run in field order and stop at the first failure: one toast, focus on
            // that field, and false, so each tap reports at most one problem.
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edFirstname).requestFocus();
            return false;
        }
        // lastname
        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edLastname)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edLastname).requestFocus();
            return false;
        }
        // nick
        if (!AppConfig.FEAT_USER_NONICK && StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edNickname)))) {
            // The nickname is required only while it is visible, under the same flag used in
            // onCreateView.
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edNickname).requestFocus();
            return false;
        }
        // privacy accept
        if (AppConfig.FEAT_USER_PRIVACY2 && !ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyReq))) {
            // Only the required consent box is enforced; the optional one may stay unchecked.
            Toast.makeText(getActivity(), R.string.privacy_req_error, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.chkPrivacyReq).requestFocus();
            return false;
        }
        // Reached only when every check that applies has passed.
        return true;
    }

    // effettua l'update
    private void tryUpdate() {
        // controlla i dati
        if (!checkData()) return;

        // PARAMETRI
        // dati nome, cognome, nickname
        final String U_FIRST = ViewHelper.getEditableText(getView().findViewById(R.id.edFirstname));
        // The values are read on the UI thread into final locals, because the worker thread must
        // not touch the views.
        final String U_LAST = ViewHelper.getEditableText(getView().findViewById(R.id.edLastname));
        final String U_NICK = ViewHelper.getEditableText(getView().findViewById(R.id.edNickname));
        // profilo
        JSONObject profile = UserRegisterFragmentSkel.getProfileFields(profileMetas, profileRows);
        // consensi
        final boolean U_CONSENSO1 = AppConfig.FEAT_USER_PRIVACY2 && ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyReq));
        // With the privacy feature off, both consents are sent as false, whatever the hidden
        // checkboxes hold.
        final boolean U_CONSENSO2 = AppConfig.FEAT_USER_PRIVACY2 && ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyOpt));

        // CHIAMATA ASINCRONA
        // invia i dati al server
        final ProgressDialog pdlg = ProgressDialog.show(getActivity(), getString(R.string.user_update_title) + " ...", null, true, false);
        ViewHelper.forceCloseKeyboard(getView()); // nasconde la tastiera
        workerThread = new Thread(() -> {
            // The result has three states: true for success, false when the server refuses, and
            // null for a communication error.
            Boolean bRes = SEMCAUser.update(U_FIRST, U_LAST, U_NICK, profile, U_CONSENSO1, U_CONSENSO2);
            // Maps true to "OK", false to "KO" and null to null. For example, a refused update
            // gives "KO" and the failed-update toast.
            final String STRRES = bRes != null ? bRes ? "OK" : "KO" : null;
            // The UI callback is posted only while the fragment still has an activity and a view.
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    pdlg.dismiss();
                    if (STRRES != null) {
                        if ("OK".equals(STRRES)) {
                            // nota e ritorna alla pagina precedente
                            Toast.makeText(getActivity(), R.string.user_update_done, Toast.LENGTH_SHORT).show();
                            // After a successful update, the screen goes back to the previous one.
                            getActivity().onBackPressed();
                        } else {
                            // errore risposta
                            Toast.makeText(getActivity(), R.string.user_update_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // errore connessione
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        workerThread.start();
    }

    // gestione eventi
    @Override
    public void onPause() {
        super.onPause();
        // Interrupting only signals the thread; whether it still touches the UI is decided by its
        // own getActivity and getView checks. The field is cleared so that a later pause does not
        // interrupt the same thread again.
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        // The keyboard is also closed whenever the fragment leaves the foreground.
        ViewHelper.forceCloseKeyboard(getView());
    }
}
