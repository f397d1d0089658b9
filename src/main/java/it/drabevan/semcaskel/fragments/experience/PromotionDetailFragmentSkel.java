/*
 * Shows the detail of one promotion: a header image, title, expandable markdown text, optional
 * price and dates, the linked place, and contact buttons. onCreate takes the promotion from the
 * "promo" argument. onCreateView sets fonts, the expand behaviour and the click handlers.
 * onViewCreated hides the content behind a progress bar, waits 500 ms on a worker thread, then
 * fills the views on the UI thread through setupView, which runs setTopFrame first and setContacts
 * last. Contact clicks go through contactListener, which prefers the promotion's own web link over
 * the service's.
 */
package it.drabevan.semcaskel.fragments.experience;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.GAnalytics;

import org.apache.commons.lang.StringUtils;

public class PromotionDetailFragmentSkel extends Fragment {
    protected Promotion promo;

    /**
     * Set to the display width in onCreate, then replaced in setTopFrame by the height matching
     * the image ratio.
     */
    protected int boxH;

    /**
     * When false, the text is shown fully expanded and the read-more button is hidden.
     */
    protected boolean SET_EXPAND_TEXT = true;

    /**
     * Links tapped in the markdown text are handed to the app's navigation through the parent
     * fragment manager.
     */
    protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = link -> App.navigation.linkListener(getParentFragmentManager(), link, null, false);

    protected View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // The place box is matched by its id; the other buttons are told apart by their
                // tags "navigate", "cont_web" and "cont_phone".
                if(v.getId() == R.id.boxLuogo){
                    FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), FragmentCreator.forgeServiceDetailFragment(promo.getService(), false));
                }else if(v.getTag().equals("navigate")) {
                    // Navigation uses the service's coordinates; setupView hides this button when
                    // the service has none.
                    IntentHelper.openNavigatorTo(getActivity(), promo.getService().getGeo().getLatitude(), promo.getService().getGeo().getLongitude());
                } else if(v.getTag().equals("cont_web")) {
                    // An empty or missing promotion web link falls back to the service's site.
                    IntentHelper.openWeb(getActivity(), (promo.getWeb() != null && !promo.getWeb().isEmpty()) ? promo.getWeb() : promo.getService().getWeb());
                } else if(v.getTag().equals("cont_phone")) {
                    IntentHelper.askAndCallNumber(getActivity() , promo.getService().getPhone());
                }
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boxH = HardwareHelper.getDisplayWidth(getActivity());
        promo = (Promotion) getArguments().getSerializable("promo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.promo_detail, container, false);

        //Inizializza fonts
        for(int id : new int[]{R.id.txtTitle, R.id.txtText, R.id.btReadMore, R.id.txtPrice, R.id.txtDate, R.id.txtLuogo}) {
            ViewHelper.setTextFont(v.findViewById(id), AppConfig.STD_FONT);
        }

        // The read-more button is wired to expand the text view.
        if(SET_EXPAND_TEXT) {
            ViewHelper.setExpandAction(v.findViewById(R.id.btReadMore), (ExpandableTextView) v.findViewById(R.id.txtText));
        } else {
            ((ExpandableTextView) v.findViewById(R.id.txtText)).expand();
            v.findViewById(R.id.btReadMore).setVisibility(View.GONE);
        }

        // The header inside the contact box gets the same font as the other texts.
        ViewHelper.setTextFont(v.findViewById(R.id.boxContatti).findViewById(R.id.txtHeader), AppConfig.STD_FONT);

        //Registra handler click
        for(int id : new int[]{R.id.btNavigate, R.id.btWeb, R.id.btPhone, R.id.boxLuogo}) {
            v.findViewById(id).setOnClickListener(this.contactListener);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.promo_title));

        // Without a promotion the screen is left at once and nothing else is set up.
        if(promo == null){
            getActivity().onBackPressed();
            return;
        }

        // The content stays invisible, with the progress bar shown, until setupView has filled it.
        getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        new Thread(()->{
            try {
                // A fixed half-second pause before the views are filled.
                Thread.sleep(500);
            } catch(Exception e){
                e.printStackTrace();
            }

            // The fragment may have been detached during the pause; if so, nothing is posted.
            if(getActivity() == null || getView() == null){
                return;
            }

            getActivity().runOnUiThread(()->{
                // Runs on the UI thread because it touches views, once more checked to exist.
                if(getView() == null){
                    return;
                }
                setupView();

                doAnalytics();

                //Ripristina view
                getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
            });
        }).start();

    }

    protected void setupView(){
        setTopFrame();

        ((TextView)getView().findViewById(R.id.txtTitle)).setText(promo.getTitle());

        HTMLTextViewHelpers.initMarkdownTextView((TextView)getView().findViewById(R.id.txtText), promo.getText(), HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));

        // The price box is hidden when the price is null or empty.
        if(StringUtils.isNotEmpty(promo.getPrice())){
            ((TextView)getView().findViewById(R.id.txtPrice)).setText(promo.getPrice());
        } else {
            getView().findViewById(R.id.boxPrice).setVisibility(View.GONE);
        }

        // The dates are formatted as "start - end".
        if(promo.getShowDate()){
            ((TextView)getView().findViewById(R.id.txtDate)).setText(CalendarHelpers.formatDate(promo.getStartDate()) + " - " + CalendarHelpers.formatDate(promo.getEndDate()));
        } else {
            getView().findViewById(R.id.boxDate).setVisibility(View.GONE);
        }

        ((TextView)getView().findViewById(R.id.txtLuogo)).setText(promo.getService().getTitle());

        // setContacts reads this visibility, so it has to run after this check.
        if(promo.getService().getGeo() == null){
            getView().findViewById(R.id.btNavigate).setVisibility(View.GONE);
        }

        setContacts();
    }

    protected void setTopFrame(){
        // The display width divided by IMG_RATIO_FULL gives the frame height for that image ratio,
        // taken afresh each time the view is created.
        this.boxH = (int) (HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO_FULL);
        // For example, a display width of 1080 and a ratio of 1.5 give a height of 720; the int
        // cast drops any fraction.
        ViewHelper.setViewHeight(getView().findViewById(R.id.flTop), boxH);

        // The image is loaded into the header through the shared ImageLoader instance.
        ImageLoader.getInstance().displayImage(promo.getImage(), (ImageView) getView().findViewById(R.id.imgMain));
    }

    protected void setContacts(){
        // The web button falls back to the service site, so hide it only when neither is set
        if((promo.getWeb() == null || promo.getWeb().isEmpty()) && (promo.getService().getWeb() == null || promo.getService().getWeb().isEmpty())){
            getView().findViewById(R.id.btWeb).setVisibility(View.GONE);
        }

        // The phone button is hidden when the service has no phone number.
        if(promo.getService().getPhone() == null || promo.getService().getPhone().isEmpty()){
            getView().findViewById(R.id.btPhone).setVisibility(View.GONE);
        }

        // The contact box is hidden only when the navigate, web and phone buttons are all gone.
        if(getView().findViewById(R.id.btNavigate).getVisibility() == View.GONE && getView().findViewById(R.id.btWeb).getVisibility() == View.GONE
                && getView().findViewById(R.id.btPhone).getVisibility() == View.GONE) {
            getView().findViewById(R.id.boxContatti).setVisibility(View.GONE);
        }
    }

    protected void  doAnalytics() {
        // The event is keyed by the promotion's id.
        GAnalytics.trackEvent("promotion_detail", promo.getId());
    }
}
