/*
 * Styles the registration form of its skeleton superclass once it is inflated. A single loop gives
 * all six input fields, from first name to password confirmation, the rosso_track colour. The
 * register button gets a blue rounded background plus AppConfig.AB_FONT.
 */
package it.drabevan.itineraria.lf.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.user.UserRegisterFragmentSkel;

public class UserRegisterFragment extends UserRegisterFragmentSkel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // cambio stile alle view della form
        int[] editIds = {
                R.id.edFirstname,
                R.id.edLastname,
                R.id.edNickname,
                R.id.edUsername,
                R.id.edPassword,
                R.id.edConfirmPassword
        };
        for (int id : editIds) {
            View edInput = rootView.findViewById(id);
            ViewHelper.setEditTextColor(edInput, R.color.rosso_track);
        }

        // bottone di registrazione
        rootView.findViewById(R.id.btRegister).setBackgroundResource(R.drawable.blu_bg_rounded);
        // The background call above and this lookup find the same button, so the order of these
        // two styling steps has no effect.
        View btRegister = rootView.findViewById(R.id.btRegister);
        ViewHelper.setTextFont(btRegister, AppConfig.AB_FONT);

        return rootView;
    }
}
