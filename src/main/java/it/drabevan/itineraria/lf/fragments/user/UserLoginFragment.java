/*
 * Gives the login form of its skeleton superclass the app's look after the parent inflates it. The
 * username and password labels and both buttons get AppConfig.AB_FONT, and the two input fields
 * get rosso_track. Login gets a green rounded background and register a blue one.
 */
package it.drabevan.itineraria.lf.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.user.UserLoginFragmentSkel;

public class UserLoginFragment extends UserLoginFragmentSkel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // campi della form
        View txtUsername = rootView.findViewById(R.id.lblUsername);
        ViewHelper.setTextFont(txtUsername, AppConfig.AB_FONT);
        View edUsername = rootView.findViewById(R.id.edUsername);
        // Only the edit fields are recoloured; their labels receive just the font.
        ViewHelper.setEditTextColor(edUsername, R.color.rosso_track);
        View txtPassword = rootView.findViewById(R.id.lblPassword);
        ViewHelper.setTextFont(txtPassword, AppConfig.AB_FONT);
        View edPassword = rootView.findViewById(R.id.edPassword);
        ViewHelper.setEditTextColor(edPassword, R.color.rosso_track);

        // bottone di login
        View btLogin = rootView.findViewById(R.id.btLogin);
        ViewHelper.setTextFont(btLogin, AppConfig.AB_FONT);
        // The button is looked up again here instead of reusing btLogin. Both lookups return the
        // same view, so the font and the background end up on one button.
        rootView.findViewById(R.id.btLogin).setBackgroundResource(R.drawable.verde_bg_rounded);

        // bottone di registrazione
        View btRegister = rootView.findViewById(R.id.btRegister);
        ViewHelper.setTextFont(btRegister, AppConfig.AB_FONT);
        // Register follows the same pattern, but its blue background sets it apart from the green
        // login button.
        rootView.findViewById(R.id.btRegister).setBackgroundResource(R.drawable.blu_bg_rounded);

        return rootView;
    }
}
