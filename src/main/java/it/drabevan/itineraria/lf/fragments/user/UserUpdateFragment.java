/*
 * Styles the profile update form of its skeleton superclass with the same array-per-group approach
 * as the password change form. Four labels get AppConfig.AB_FONT, the username field gets
 * quasinero, and the first name, last name and nickname fields get rosso_track. The update button
 * gets the font with a green rounded background.
 */
package it.drabevan.itineraria.lf.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.user.UserUpdateFragmentSkel;

public class UserUpdateFragment extends UserUpdateFragmentSkel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // cambio stile alle view della form
        int[] labelIds = {R.id.lblFirstname, R.id.lblLastname, R.id.lblNickname, R.id.lblUsername};
        for (int id : labelIds) {
            View txtInput = rootView.findViewById(id);
            ViewHelper.setTextFont(txtInput, AppConfig.AB_FONT);
        }
        // Username is kept out of editIds, so it gets the darker quasinero colour instead of
        // rosso_track, which sets it apart from the fields coloured below.
        int[] nonEditable = {R.id.edUsername};
        for (int id : nonEditable) {
            ViewHelper.setEditTextColor(rootView.findViewById(id), R.color.quasinero);
        }
        int[] editIds = {R.id.edFirstname, R.id.edLastname, R.id.edNickname};
        for (int id : editIds) {
            View edInput = rootView.findViewById(id);
            ViewHelper.setEditTextColor(edInput, R.color.rosso_track);
        }

        // bottone di aggiornamento
        View btSubmit = rootView.findViewById(R.id.btUpdate);
        ViewHelper.setTextFont(btSubmit, AppConfig.AB_FONT);
        rootView.findViewById(R.id.btUpdate).setBackgroundResource(R.drawable.verde_bg_rounded);

        return rootView;
    }
}
