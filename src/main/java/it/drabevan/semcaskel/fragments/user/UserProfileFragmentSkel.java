/*
 * Shows the signed-in user's profile as read-only text. Name, nickname and email go into fixed
 * views. Optional extra fields, described by a JSON array of field metas, become rows appended
 * under llProfile. onCreateView inflates the layout, applies fonts and feature flags, and wires
 * four buttons to one shared click listener; onActivityCreated then fills in the data. When
 * loadProfileMetas is set and profileMetas is still null, a background thread fetches the metas
 * and posts back to the UI thread, which either fills the view or shows an error and opens the
 * home page. onPause interrupts that thread and closes the keyboard.
 */
package it.drabevan.semcaskel.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.MyUser;
import it.drabevan.android.semcalib.model.MyUserUtils;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.UserProfileSnippets;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.service.IAPServiceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileFragmentSkel extends Fragment {

    /**
     * Kept so onPause can interrupt the metas load; it is cleared to null afterwards.
     */
    private Thread loadThread;
    /**
     * Array of field description objects. Null means not loaded yet; once set, later
     * onActivityCreated calls reuse it and start no thread.
     */
    protected JSONArray profileMetas = null;
    /**
     * False by default, so only the fixed fields are shown unless a subclass turns this on.
     */
    protected boolean loadProfileMetas = false;

    /**
     * Protected and non-final so a subclass can swap layouts before onCreateView inflates them.
     */
    protected int LAYOUT_R = R.layout.user_profile_fragment;
    protected int LAYOUT_ITEM_READ_R = R.layout.user_profile_item_field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_R, container, false);

        ViewHelper.setTextFont(rootView.findViewById(R.id.lblNickname), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtNickname), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblName), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtName), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.lblUsername), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtUsername), AppConfig.STD_FONT);
        // One flag hides both the nickname label and its value.
        rootView.findViewById(R.id.lblNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.txtNickname).setVisibility(AppConfig.FEAT_USER_NONICK ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btRefreshIAP).setVisibility(AppConfig.FEAT_RELEASE_PREMIUM ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btDeleteProfile).setVisibility(AppConfig.FEAT_USER_PRIVACY2 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btLogout).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btUpdate).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btRefreshIAP).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btPasswordChange).setOnClickListener(clickListener);

        // Buttons are enabled from the connectivity state at creation time only; nothing here
        // re-checks it later.
        refreshOnline(rootView, HardwareHelper.isDeviceOnline(getActivity()));

        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont(((AppCompatActivity) getActivity()), AppConfig.AB_FONT, getString(R.string.user_profile_title));

        // Three paths: load metas on a thread, reuse cached metas synchronously, or fill only the
        // fixed fields.
        if (loadProfileMetas) {
            if (profileMetas == null) {
                // The content stays hidden behind the progress bar until the thread reports back.
                getView().findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                loadThread = new Thread(() -> {
                    // The return value is ignored; the call runs first so the metas are retrieved
                    // before the profile fields are read from them.
                    SEMCAVolatileCache.getOrRetrieveAppMetas();
                    profileMetas = MyUserUtils.getUserProfileFromAppMeta();

                    // Only the nullness of status is tested on the UI thread: "" means the metas
                    // loaded, null means they did not.
                    final String status = profileMetas != null ? "" : null;
                    // Checked on the background thread; if the fragment has lost its activity or
                    // view by then, the result is dropped, though profileMetas keeps what was
                    // loaded.
                    if (getActivity() != null && getView() != null)
                        getActivity().runOnUiThread(() -> {
                            if (status != null) {
                                getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                                getView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                                // setupView fills the fixed fields before the extra rows are
                                // appended.
                                setupView(SEMCAUser.getUserProfile());
                                initProfileFields(SEMCAUser.getUserProfile(), ((LinearLayout) getView().findViewById(R.id.llProfile)));
                            } else {
                                Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                                ((MainActivity) getActivity()).openHomePage();
                            }
                        });
                });
                loadThread.start();
            } else {
                setupView(SEMCAUser.getUserProfile());
                initProfileFields(SEMCAUser.getUserProfile(), ((LinearLayout) getView().findViewById(R.id.llProfile)));
            }
        } else
            setupView(SEMCAUser.getUserProfile());
    }

    /* init user profile data fields */
    protected void initProfileFields(MyUser user, LinearLayout llProfile) {
        // With no metas, no extra rows are added.
        if (profileMetas == null)
            return;

        for (int i = 0; i < profileMetas.length(); i++) {
            JSONObject field = profileMetas.optJSONObject(i);
            // Fields of an unsupported type yield null and are skipped.
            View row = getProfileRow(llProfile, field, user);
            if (row != null)
                llProfile.addView(row);
        }
    }
    /**
     * Builds a read-only row from the field's "type". A select shows the label of the stored
     * option value, a check shows a mark, and a label shows a heading. A missing type reads as ""
     * through optString, so any other type returns null. user must be non-null for select and
     * check.
     */
    protected View getProfileRow(final ViewGroup root, final JSONObject field, final MyUser user) {
        View item = null;
        String sLabel = MyUserUtils.getFieldLabel(field);

        switch (field.optString("type")) {
            case "select":
                String value = MyUserUtils.getSelectValueLabel(field, user.getProfile().optString(MyUserUtils.getFieldName(field)));
                item = UserProfileSnippets.getReadField(getActivity(), root, LAYOUT_ITEM_READ_R, sLabel,value);
                break;
            case "check":
                boolean bValue = user.getProfile().optBoolean(MyUserUtils.getFieldName(field));
                // check mark (U+2714) or ballot X (U+2718)
                item = UserProfileSnippets.getReadField(getActivity(), root, LAYOUT_ITEM_READ_R, sLabel,bValue ? "\u2714" : "\u2718");
                break;
            case "label":
                item = UserProfileSnippets.getLabel(getActivity(), root, sLabel);
                break;
        }

        return item;
    }

    protected void setupView(MyUser user) {
        // Called before the view exists or with no signed-in user, it does nothing.
        if (getView() == null || user == null)
            return;

        ((TextView) getView().findViewById(R.id.txtName)).setText(user.getFirstName() + " " + user.getLastName());
        ((TextView) getView().findViewById(R.id.txtNickname)).setText(user.getNick());
        ((TextView) getView().findViewById(R.id.txtUsername)).setText(user.getEmail());
    }

    /**
     * Toggles the four action buttons together from the given connectivity flag.
     */
    protected void refreshOnline(View rootView, boolean online) {
        rootView.findViewById(R.id.btLogout).setEnabled(online);
        rootView.findViewById(R.id.btUpdate).setEnabled(online);
        rootView.findViewById(R.id.btRefreshIAP).setEnabled(online);
        rootView.findViewById(R.id.btPasswordChange).setEnabled(online);
    }

    /**
     * Dispatches by view id. Clicks that arrive after the fragment is detached are ignored.
     */
    protected View.OnClickListener clickListener = v -> {
        if (getActivity() == null)
            return;

        if (v.getId() == R.id.btUpdate)
            FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), App.navigation.getUserUpdateFragment());
        else if (v.getId() == R.id.btRefreshIAP)
            IAPServiceHelper.restoreIAPs(getActivity());
        else if (v.getId() == R.id.btLogout)
            doLogout();
        else if (v.getId() == R.id.btPasswordChange)
            FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), App.navigation.getUserPassChangeFragment());
    };

    /**
     * The session ends before the push tags are refreshed and the home page opens.
     */
    protected void doLogout() {
        if (getActivity() == null)
            return;

        SEMCAUser.logout();
        App.refreshPushTags();
        ((MainActivity) getActivity()).openHomePage();
    }

    @Override
    public void onPause() {
        super.onPause();

        // interrupt only sets the thread's flag unless it is in an interruptible wait; the UI
        // callback is still guarded by the activity and view checks.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }

        ViewHelper.forceCloseKeyboard(getView());
    }
}
