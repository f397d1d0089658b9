/*
 * Password change form for the logged-in user: the username field is prefilled with the email from
 * the user profile, and the update button validates and then submits. checkData stops at the first
 * failing rule, showing a toast and focusing that field. tryUpdatePwd then sends the current and
 * new passwords on a worker thread. Back on the UI thread it reports success and goes back, or
 * reports a refusal or a communication error. onPause closes the keyboard and interrupts the
 * worker.
 */
package it.drabevan.semcaskel.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import org.apache.commons.lang.StringUtils;

public class UserPassChangeFragmentSkel extends Fragment {

    private Thread loadThread;

    /**
     * Subclasses may swap the layout, but it must keep every view id used here.
     */
    protected int LAYOUT_R = R.layout.user_update_pwd_fragment;

    private final View.OnClickListener itemListener = v -> tryUpdatePwd();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(LAYOUT_R, container, false);
        //set fonts
        for(int id : new int[]{R.id.lblUsername, R.id.lblCurrentPassword,  R.id.lblPassword, R.id.lblConfirmPassword, R.id.btUpdate }) {
            ViewHelper.setTextFont(res.findViewById(id), AppConfig.STD_FONT);
        }

        ((EditText)res.findViewById(R.id.edUsername)).setText(SEMCAUser.getUserProfile().getEmail());

        //set listener
        res.findViewById(R.id.btUpdate).setOnClickListener(itemListener);
        return res;
    }



    /**
     * sets the title
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.user_pwd_change_title));
    }

    /**
     * The checks run in order: current password non-empty, new password non-empty, then new equals
     * confirm. Example: new "abc" with confirm "abd" shows confirm_password_error, focuses the
     * confirm field and returns false. An empty confirm field is caught only by the equality
     * check.
     */
    private boolean checkData(){
        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edCurrentPassword)))){
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edCurrentPassword).requestFocus();
            return false;
        }
        if (StringUtils.isEmpty(ViewHelper.getEditableText(getView().findViewById(R.id.edPassword)))){
            Toast.makeText(getActivity(), R.string.user_register_nick_required, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edPassword).requestFocus();
            return false;
        }
        if (!ViewHelper.getEditableText(getView().findViewById(R.id.edPassword)).equals(ViewHelper.getEditableText(getView().findViewById(R.id.edConfirmPassword)))){
            Toast.makeText(getActivity(), R.string.confirm_password_error, Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.edConfirmPassword).requestFocus();
            return false;
        }
        return true;
    }

    private void tryUpdatePwd() {
        if (!checkData())
            return;
        // Read after validation and held in final locals so the worker lambda can use them.
        final String cPass = ViewHelper.getEditableText(getView().findViewById(R.id.edCurrentPassword));
        final String pass = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
        final AlertDialog pro = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        loadThread = new Thread(() -> {
            // The Boolean has three states: true means changed, false means refused by the server
            // side, and null means a communication failure.
            final Boolean status= SEMCAUser.passwordChange(cPass, pass);
            if (getActivity()==null || getView()==null)
                return;
            getActivity().runOnUiThread(() -> {
                pro.dismiss();
                if (status!=null){
                    if (status){
                        //OK
                        Toast.makeText(getActivity(), R.string.user_pwd_change_done, Toast.LENGTH_SHORT).show();
                        // Goes back only on success; after a refusal the form stays open for
                        // another try.
                        getActivity().onBackPressed();
                    }else{
                        Toast.makeText(getActivity(), R.string.user_pwd_change_failed, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                }
            });
        });
        loadThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewHelper.forceCloseKeyboard(getView());
        // Interrupts the last worker started, if there is one; whether the blocking call stops
        // early depends on it responding to interrupts.
        if (loadThread!=null){
            loadThread.interrupt();
        }
    }
}
