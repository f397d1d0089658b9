/*
 * Registration form. It collects name, nickname, email, password with confirmation and optional
 * privacy consents, plus extra profile fields built from a JSON meta array as spinners and
 * checkboxes. onViewCreated starts a thread that retrieves app metas, then on the UI thread shows
 * the optional header message and builds the extra rows, storing each in profileRows by field
 * name. The register button runs checkData and reads the form, getting extra fields through
 * getProfileFields, which walks the same meta array and looks up the stored rows. It then calls
 * SEMCAUser.register on a second thread. A null status means success; any other status selects an
 * error toast. If onPostLogin is set, it replaces the default move to the profile page after
 * success.
 */
package it.drabevan.semcaskel.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import it.drabevan.android.semcalib.model.MyUserUtils;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.UserProfileSnippets;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserRegisterFragmentSkel extends Fragment {

    /**
     * Shared by the metas load and the register call; onPause interrupts whichever thread is
     * current.
     */
    private Thread loadThread;
    protected JSONArray profileMetas = null;
    /**
     * When true, failing to load metas shows an error and opens the home page; when false, the
     * form is still shown, without extra fields.
     */
    protected boolean loadProfileMetas = false;

    /**
     * Maps each field name to its row view. It stays null until initProfileFields runs with metas,
     * and getProfileFields reads it.
     */
    protected Map<String, View> profileRows = null;

    protected int LAYOUT_R = R.layout.user_register_fragment;

    /**
     * Static, so it is shared by every instance. When non-null, a successful registration pops one
     * back-stack entry and runs it instead of opening the profile page; nothing here clears it.
     */
    public static Runnable onPostLogin = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_R, container, false);

        ViewHelper.setTextFont(rootView.findViewById(R.id.lblFirstname), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblLastname), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblNickname), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblUsername), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblPassword), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblConfirmPassword), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtHeader), AppConfig.STD_FONT);
        rootView.findViewById(R.id.lblNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.edNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);

        // The privacy box, its fonts and its read button are set up only when the feature is on;
        // otherwise the box is hidden.
        if (AppConfig.FEAT_USER_PRIVACY2) {
            ViewHelper.setTextFont(rootView.findViewById(R.id.chkPrivacyReq), AppConfig.STD_FONT);
            ViewHelper.setTextFont(rootView.findViewById(R.id.chkPrivacyOpt), AppConfig.STD_FONT);
            ViewHelper.setTextFont(rootView.findViewById(R.id.btPrivacyRead), AppConfig.STD_FONT);
            rootView.findViewById(R.id.btPrivacyRead).setOnClickListener(itemListener);
            rootView.findViewById(R.id.boxPrivacy2).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.boxPrivacy2).setVisibility(View.GONE);

        rootView.findViewById(R.id.btRegister).setOnClickListener(itemListener);

        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ABSHelper.setTitleWithFont(((AppCompatActivity) getActivity()), AppConfig.AB_FONT, getString(R.string.user_register_title));

        // The form stays hidden behind the progress bar until the metas request finishes.
        getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        loadThread = new Thread(() -> {
            SEMCAVolatileCache.getOrRetrieveAppMetas();
            profileMetas = MyUserUtils.getUserProfileFromAppMeta();

            // Checked on the background thread; if the fragment has lost its activity or view, the
            // result is dropped.
            if (getActivity() != null && getView() != null)
                getActivity().runOnUiThread(() -> {
                    // The view may have been destroyed since the check above.
                    if (getView() == null) return;
                    // A null metas result counts as failure only when extra fields are required.
                    if (loadProfileMetas && profileMetas == null) {
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).openHomePage();
                    }

                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                    // setupView reads the metas now held in the volatile cache.
                    setupView();
                    // If metas are null, initProfileFields returns before adding any rows.
                    initProfileFields(((LinearLayout) getView().findViewById(R.id.llProfile)));
                });
        });
        loadThread.start();
    }

    /**
     * Shows the registration header only when the app metas supply one, rendering it as markdown.
     * With no message the header keeps its layout visibility.
     */
    protected void setupView() {
        // set banner message (if any)
        String sHeader = AppMetas.hadUserRegistrationHeaderMessage(SEMCAVolatileCache.getAppMetas());
        if (sHeader != null) {
            HTMLTextViewHelpers.initMarkdownTextView(((TextView) getView().findViewById(R.id.txtHeader)), sHeader, null);
            getView().findViewById(R.id.txtHeader).setVisibility(View.VISIBLE);
        }
    }

    /* init extra user profile data fields */
    protected void initProfileFields(LinearLayout llProfile) {
        if (profileMetas == null)
            return;

        // A new map is made on every call, so rows from an earlier call are no longer reachable
        // through it.
        profileRows = new HashMap<>();
        for (int i = 0; i < profileMetas.length(); i++) {
            JSONObject field = profileMetas.optJSONObject(i);
            // No profile is passed, so selects start with a null value and checks start unchecked.
            View row = getProfileRow(llProfile, field, null);
            if (row != null) {
                // Keyed by field name. A duplicate name replaces the earlier map entry, while both
                // rows are still added to the layout.
                profileRows.put(MyUserUtils.getFieldName(field), row);
                // Runs after the row is built and before it is attached.
                initProfileRow(row, field);
                llProfile.addView(row);
            }
        }
    }
    /**
     * Builds an editable row from the field's "type": a spinner for select, a checkbox for check,
     * a heading for label. profile may be null, in which case defaults apply. Any other type
     * returns null. The root's context is used, so no fragment instance is needed.
     */
    protected static View getProfileRow(final ViewGroup root, final JSONObject field, final JSONObject profile) {
        View item = null;
        String sLabel = MyUserUtils.getFieldLabel(field);

        switch (field.optString("type")) {
            case "select":
                String value = null;
                if (profile != null) {
                    value = profile.optString(MyUserUtils.getFieldName(field));
                }
                item = UserProfileSnippets.getSpinner(root.getContext(), root, sLabel, field, value);
                break;
            case "label":
                item = UserProfileSnippets.getLabel(root.getContext(), root, sLabel);
                break;
            case "check":
                boolean checked = false;
                if (profile != null) {
                    checked = profile.optBoolean(MyUserUtils.getFieldName(field));
                }
                item = UserProfileSnippets.getCheck(root.getContext(), root, sLabel, field, checked);
                break;
        }

        return item;
    }

    /**
     * Hook for subclasses to adjust each extra row; it does nothing here.
     */
    protected void initProfileRow(View row, JSONObject field){
        return;
    }

    /**
     * Turns the extra rows into a JSON object keyed by field name. A select stores the chosen
     * item's "value", a check stores its boolean, and label fields add nothing. With null metas it
     * returns an empty object. For example, a select showing {"value":"it"} and a ticked check
     * give {"<select name>":"it","<check name>":true}.
     */
    static JSONObject getProfileFields(JSONArray profileMetas, Map<String, View> profileRows) {
        JSONObject profile = new JSONObject();

        if (profileMetas == null)
            return profile;

        for (int i = 0; i < profileMetas.length(); i++) {
            // Each field has its own try, so a missing row or a null selected item skips only that
            // field and prints a stack trace.
            try {
                JSONObject field = profileMetas.optJSONObject(i);

                switch (field.optString("type")) {
                    case "select":
                        // Spinner items are JSONObject instances, so the selected item is cast
                        // back and its "value" key is read.
                        JSONObject json = (JSONObject) ((Spinner) profileRows.get(MyUserUtils.getFieldName(field)).findViewById(R.id.ddlSelect)).getSelectedItem();
                        profile.put(MyUserUtils.getFieldName(field), json.optString("value"));
                        break;
                    case "check":
                        boolean checked = ((CheckBox) profileRows.get(MyUserUtils.getFieldName(field)).findViewById(R.id.chkCheck)).isChecked();
                        profile.put(MyUserUtils.getFieldName(field), checked);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return profile;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing a toast and focusing the
     * failing input. It returns true only when every check passes.
     */
    private boolean checkData() {
        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edFirstname)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edFirstname).requestFocus();
            return false;
        }

        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edLastname)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edLastname).requestFocus();
            return false;
        }

        // The nickname is required only when the nickname feature is enabled.
        if (!AppConfig.FEAT_USER_NONICK && StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edNickname)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edNickname).requestFocus();
            return false;
        }

        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edUsername)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edUsername).requestFocus();
            return false;
        }

        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edPassword)))) {
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edPassword).requestFocus();
            return false;
        }

        // The password and its confirmation must match exactly as plain strings.
        if (!ViewHelper.getEditableText(getView().findViewById(R.id.edPassword)).equals(ViewHelper.getEditableText(getView().findViewById(R.id.edConfirmPassword)))) {
            Toast.makeText(getActivity(), R.string.confirm_password_error, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edConfirmPassword).requestFocus();
            return false;
        }

        // The required privacy consent is enforced only when the privacy feature is on.
        if (AppConfig.FEAT_USER_PRIVACY2 && !ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyReq))) {
            Toast.makeText(getActivity(), R.string.privacy_req_error, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.chkPrivacyReq).requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Validates the form, snapshots all values on the UI thread, then registers on a background
     * thread and handles the outcome back on the UI thread.
     */
    private void tryRegister() {
        if (!checkData())
            return;

        //noinspection ConstantConditions
        final String sUsername = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
        final String sPassword = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
        final String sFirstname = ViewHelper.getEditableText(getView().findViewById(R.id.edFirstname));
        final String sLastname = ViewHelper.getEditableText(getView().findViewById(R.id.edLastname));
        // When nicknames are disabled, an empty string is sent instead of reading the hidden
        // field.
        final String sNickname = AppConfig.FEAT_USER_NONICK ? "" : ViewHelper.getEditableText(getView().findViewById(R.id.edNickname));
        final JSONObject oProfile = getProfileFields(profileMetas, profileRows);
        // Both consent flags are false whenever the privacy feature is off.
        final boolean bPrivacyReq = AppConfig.FEAT_USER_PRIVACY2 && ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyReq));
        final boolean bPrivacyOpt = AppConfig.FEAT_USER_PRIVACY2 && ViewHelper.getCheckboxCheck(getView().findViewById(R.id.chkPrivacyOpt));

        // The progress dialog is created before the thread starts and is dismissed only inside the
        // UI callback.
        final AlertDialog dialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        ViewHelper.forceCloseKeyboard(getView());
        loadThread = new Thread(() -> {
            // Returns null on success, or a status code string that the switch below maps to a
            // message.
            String status = SEMCAUser.register(sFirstname, sLastname, sUsername, sPassword, sNickname, oProfile, bPrivacyReq, bPrivacyOpt);
            if (getActivity() != null && getView() != null)
                getActivity().runOnUiThread(() -> {
                    dialog.dismiss();
                    if (status == null) {
                        // refresh push tags
                        App.refreshPushTags();

                        Toast.makeText(getActivity(), R.string.user_register_done, Toast.LENGTH_SHORT).show();
                        if (onPostLogin == null) {
                            // With no post-login action, the form is replaced by the profile page
                            // through changeFragment rather than changeFragmentWithBack.
                            FragmentHelpers.changeFragment(getParentFragmentManager(), App.navigation.getUserProfileFragment());
                        } else {
                            FragmentHelpers.popBackStack(getParentFragmentManager(), 1);
                            onPostLogin.run();
                        }
                    } else {
                        // Each known status code gets its own long toast; for invalid passwords,
                        // "6" fills the length placeholder in the message.
                        switch (status) {
                            case "KO-DUPLICATE-NICK":
                                Toast.makeText(getActivity(), R.string.user_register_duplicate_nick, Toast.LENGTH_LONG).show();
                                break;
                            case "KO-DUPLICATE-EMAIL":
                                Toast.makeText(getActivity(), R.string.user_register_duplicate_email, Toast.LENGTH_LONG).show();
                                break;
                            case "KO-DUPLICATE":
                                Toast.makeText(getActivity(), R.string.user_register_duplicate, Toast.LENGTH_LONG).show();
                                break;
                            case "KO-INVALID-EMAIL":
                                Toast.makeText(getActivity(), R.string.user_register_invalid_email, Toast.LENGTH_LONG).show();
                                break;
                            case "KO-INVALID-PASSWORD":
                                Toast.makeText(getActivity(), getString(R.string.password_lenght_error, "6"), Toast.LENGTH_LONG).show();
                                break;
                            case "COMM":
                                Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                                break;
                            // Any unrecognised status falls back to a generic short failure toast.
                            default:
                                Toast.makeText(getActivity(), R.string.user_register_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        });
        loadThread.start();
    }

    /**
     * The privacy button opens the policy URL only when the feature is on and the metas provide a
     * URL; otherwise the click does nothing.
     */
    private final View.OnClickListener itemListener = v -> {
        int id = v.getId();
        if (id == R.id.btRegister) {
            tryRegister();
        } else if (id == R.id.btPrivacyRead && AppConfig.FEAT_USER_PRIVACY2) {
            String sUrl = AppMetas.hasPrivacyPolicyURL(SEMCAVolatileCache.getAppMetas());
            if (sUrl != null)
                IntentHelper.openWeb(getActivity(), sUrl);
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Interrupts whichever load or register thread is current; its UI callback still checks
        // the activity and view before touching the screen.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }
}
