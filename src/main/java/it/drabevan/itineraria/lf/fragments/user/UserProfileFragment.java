/*
 * Restyles the profile screen of its skeleton superclass and enables account deletion through a
 * contact dialog. onCreateView gives the four action buttons AppConfig.AB_FONT and a grey rounded
 * background. It then makes the delete button visible and wires it to deleteListener. That
 * listener shows an alert explaining how deletion works, with a button that opens an email draft
 * to the support address and puts the app name in the subject.
 */
package it.drabevan.itineraria.lf.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.user.UserProfileFragmentSkel;

public class UserProfileFragment extends UserProfileFragmentSkel {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // cambio stile ai bottoni
        int[] buttonIds = {R.id.btLogout, R.id.btUpdate, R.id.btPasswordChange, R.id.btDeleteProfile};
        for (int id : buttonIds) {
            View button = rootView.findViewById(id);
            ViewHelper.setTextFont(button, AppConfig.AB_FONT);
            rootView.findViewById(id).setBackgroundResource(R.drawable.grigio_bg_rounded);
        }

        // bottone cancella profilo
        View btDeleteProfile = rootView.findViewById(R.id.btDeleteProfile);
        // Visibility is forced on here, so the button appears whatever visibility the layout gives
        // it.
        btDeleteProfile.setVisibility(View.VISIBLE);
        btDeleteProfile.setOnClickListener(deleteListener);

        return rootView;
    }

    /**
     * The listener is a field initialiser, so it already exists when onCreateView assigns it. Its
     * getActivity() and getString() calls run only when the button is clicked, not when the
     * fragment is constructed.
     */
    private final View.OnClickListener deleteListener = view -> {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(getString(R.string.userprofile_delete_message, "support@cycling-app.example"))
                .setNeutralButton(android.R.string.ok, null)
                .setPositiveButton(R.string.userprofile_delete_openmail, (dialogInterface, which) -> IntentHelper.openEmail(
                        getActivity(),
                        "support@cycling-app.example",
                        getString(R.string.userprofile_delete_mail_subject, getString(R.string.app_name))
                ))
                .create();
        dialog.show();
    };
}
