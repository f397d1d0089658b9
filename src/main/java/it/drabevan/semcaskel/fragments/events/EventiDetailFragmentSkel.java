/*
 * Shows one Event, taken from the fragment arguments, as a detail screen. onCreate reads the event
 * and sizes the header, onCreateView styles the text and wires the contact buttons, and
 * onActivityCreated hides the content behind a progress bar. After a short background pause it
 * fills the views on the UI thread through setupView, then logs analytics. The options menu adds
 * the event to a calendar or shares it. Sharing copies the cached image to a temporary file, which
 * onActivityResult deletes once the share screen returns.
 */
package it.drabevan.semcaskel.fragments.events;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.GAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class EventiDetailFragmentSkel extends Fragment {

    /**
     * Name of the temporary share copy. launchShare writes it and onActivityResult deletes it, and
     * both build the same path by appending this name to the cache data path.
     */
    private static final String SHARE_TMP_IMAGE = "evento_share.jpg";

    /**
     * The event being shown. It is set once in onCreate and read by every view-filling and action
     * method, including those subclasses override.
     */
    protected Event content;
    /**
     * Height in pixels given to the top frame in setupView.
     */
    protected int boxH;

    /**
     * Request code that lets onActivityResult recognise the return from the share screen started
     * in launchShare.
     */
    private static final int SHARE_INTENT_CODE = 11223;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would get no onCreateOptionsMenu or onOptionsItemSelected
        // calls, so the calendar and share items would never appear.
        setHasOptionsMenu(true);

        // The caller must store an Event under the key "evento", or the cast fails.
        content = (Event) getArguments().get("evento");
        // The header height follows the screen width, and the cast truncates the result. For
        // example, a width of 1080 divided by a ratio of 2.0 gives 540.
        boxH = (int) (HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO_FULL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.events_detail_fragment, container, false);

        int[] fontViews = {R.id.txtTitle, R.id.txtText, R.id.txtDate, R.id.txtTimes, R.id.txtLuogo};
        for (int fontView : fontViews)
            ViewHelper.setTextFont(rootView.findViewById(fontView), AppConfig.STD_FONT);

        // Links the read-more button to the expandable description so tapping it expands the text.
        ViewHelper.setExpandAction(rootView.findViewById(R.id.btReadMore), (ExpandableTextView) rootView.findViewById(R.id.txtText));
        ViewHelper.setTextFont(rootView.findViewById(R.id.btReadMore), AppConfig.STD_FONT);

        // Set buttons action
        int[] buttons = {R.id.btNavigate, R.id.btWeb, R.id.btPhone};
        // One shared listener serves all three buttons. It tells them apart by view tag, so each
        // button in the layout needs one of the tags checked in contactListener.
        for (int button : buttons) (rootView.findViewById(button)).setOnClickListener(contactListener);

        // Color
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont(((AppCompatActivity) getActivity()), AppConfig.AB_FONT, getString(R.string.event_title));

        // The content stays invisible with only the progress bar showing until the delayed
        // runnable below fills it in.
        getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // The background thread waits 500 ms, and an interrupted sleep is ignored, so it carries
        // on at once.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            // The view is filled only while both the activity and the view still exist; if the
            // fragment has gone, the delayed work is skipped.
            if (getActivity() != null && getView() != null) getActivity().runOnUiThread(() -> {
                setupView();
                doAnalytics();

                getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
            });
        }).start();
    }


    protected void setupView() {
        ViewHelper.setViewHeight(getView().findViewById(R.id.flTop), boxH);

        // Image
        if (content.getImages()[0] != null)
            ImageLoader.getInstance().displayImage(content.getImages()[0], (ImageView) getView().findViewById(R.id.imgMain));
        else getView().findViewById(R.id.imgMain).setVisibility(View.GONE);

        // Content
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.getTitle());
        // The description is HTML, so it goes through the HTML helper rather than a plain setText.
        HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText), content.getContent(), HTMLTextViewHelpers.defaultListener(getActivity(), null));

        // Dates and contacts are filled after the title and text; setContacts also decides whether
        // the whole contact box stays visible.
        setEventData();
        setContacts();
    }

    protected void setEventData() {
        ((TextView) getView().findViewById(R.id.txtLuogo)).setText(content.getCity());
        // The place is appended only when it is not empty. For example, city "Roma" and place
        // "Teatro" give "Roma - Teatro", while an empty place leaves just "Roma".
        if (!content.getPlace().isEmpty())
            ((TextView) getView().findViewById(R.id.txtLuogo)).append(" - " + content.getPlace());

        // When the event starts and ends on the same day, one date and the start time are shown.
        // Otherwise a "start - end" date range is shown and the time box is hidden.
        if (CalendarHelpers.areSameDay(content.getDateStartCal(), content.getDateEndCal())) {
            ((TextView) getView().findViewById(R.id.txtDate)).setText(CalendarHelpers.formatDate(content.getDateStartCal()));
            ((TextView) getView().findViewById(R.id.txtTimes)).setText("dalle " + CalendarHelpers.formatTime(content.getDateStartCal()));

        } else {
            ((TextView) getView().findViewById(R.id.txtDate)).setText(CalendarHelpers.formatDate(content.getDateStartCal()) + " - " + CalendarHelpers.formatDate(content.getDateEndCal()));
            getView().findViewById(R.id.boxTime).setVisibility(View.GONE);
        }
    }

    protected void setContacts() {
        // Hide buttons if data not available
        if (content.getGeo() == null) getView().findViewById(R.id.btNavigate).setVisibility(View.GONE);
        // A null or empty web address hides the web button; the phone check below works the same
        // way.
        if (content.getWeb() == null || content.getWeb().isEmpty())
            getView().findViewById(R.id.btWeb).setVisibility(View.GONE);
        if (content.getPhone() == null || content.getPhone().isEmpty())
            getView().findViewById(R.id.btPhone).setVisibility(View.GONE);

        // This must run after the three checks above, because it reads the visibility they set.
        // The contact box is hidden only when all three buttons are gone.
        if (getView().findViewById(R.id.btNavigate).getVisibility() == View.GONE && getView().findViewById(R.id.btWeb).getVisibility() == View.GONE && getView().findViewById(R.id.btPhone).getVisibility() == View.GONE)
            getView().findViewById(R.id.boxContatti).setVisibility(View.GONE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.mnAddCalendar) {
            // Passes the title, an empty string, the place, and the start and end calendars to the
            // calendar intent helper.
            getActivity().startActivity(IntentHelper.addCalendar(content.getTitle(), "", content.getPlace(), content.getDateStartCal(), content.getDateEndCal()));
            return true;

        } else if (id == R.id.mnShare) {
            launchShare();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result code, the return from the share request deletes the temporary image
        // copy. Any other request code goes to the superclass.
        if (requestCode == SHARE_INTENT_CODE)
            new File(InitHelpers.getCACHEDATAPATH(getActivity()) + SHARE_TMP_IMAGE).delete();

        else super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Built when the fragment is constructed, so it already exists when onCreateView attaches it.
     * It dispatches on the tags "address", "cont_phone" and "cont_web"; a tag matching none of
     * them does nothing.
     */
    protected View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag().equals("address"))
                IntentHelper.openNavigatorTo(getActivity(), content.getGeo().getLatitude(), content.getGeo().getLongitude());

            else if (view.getTag().equals("cont_phone"))
                IntentHelper.askAndCallNumber(getActivity(), content.getPhone());

            else if (view.getTag().equals("cont_web"))
                IntentHelper.openWeb(getActivity(), content.getWeb());
        }
    };


    /**
     * The image is optional. The Uri stays null when the event has no first image or the image is
     * not in the disk cache, and the share then goes out without it.
     */
    protected void launchShare() {
        try {
            Uri img = null;
            if (content.getImages()[0] != null) {
                // Looks up the file the image loader cached on disk for the first image URL.
                File imgFile = ImageLoader.getInstance().getDiscCache().get(content.getImages()[0]);
                if (imgFile != null) {
                    // Copies the cached image to the fixed temporary name, which replaces any copy
                    // left from a previous share.
                    IOUtils.copy(new FileInputStream(imgFile), new FileOutputStream(InitHelpers.getCACHEDATAPATH(getActivity()) + SHARE_TMP_IMAGE));
                    img = Uri.fromFile(new File(InitHelpers.getCACHEDATAPATH(getActivity()) + SHARE_TMP_IMAGE));
                }
            }

            // Started for a result so that onActivityResult can delete the temporary copy. Any
            // exception thrown before this point is printed, and no share starts.
            startActivityForResult(IntentHelper.launchShare(getActivity(), content.getTitle(), content.getUrl(), img), SHARE_INTENT_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void doAnalytics() {
        // Records a "event_detail" hit carrying the event id.
        GAnalytics.trackEvent("event_detail", content.getId());
    }
}
