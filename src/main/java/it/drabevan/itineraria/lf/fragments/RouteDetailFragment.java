/*
 * Restyles a route detail screen from RouteDetailFragmentSkel. onCreate swaps in this app's
 * layout. onCreateView shows and wires the full-map button and styles the content, gallery, item
 * list and profile boxes. initPOIRow restyles each point row, and getProfileViewSmall supplies
 * this app's small profile view.
 */
package it.drabevan.itineraria.lf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.itineraria.lf.R;
import it.drabevan.itineraria.lf.components.InstanceProfileViewSmall;
import it.drabevan.semcaskel.components.profile.ProfileViewSmall;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.fragments.RouteDetailFragmentSkel;

public class RouteDetailFragment extends RouteDetailFragmentSkel {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id used in onCreateView, since each lookup result is used
        // without a null check.
        this.LAYOUT_R = R.layout.my_route_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), R.color.progress);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.mapProgress), R.color.progress);
        // The full-map button is forced visible, whatever visibility it has in the layout.
        view.findViewById(R.id.btMapFull).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btMapFull).setBackgroundResource(R.color.blu);
        ((ImageView)view.findViewById(R.id.btMapFull)).setImageResource(R.drawable.my_ic_fullscreen);
        // The listener reads fullMapListener when the button is clicked, not when the view is
        // built, so that field only needs a value by the time of a click.
        view.findViewById(R.id.btMapFull).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullMapListener.onClick();
            }
        });
        //INIT CONTENT BOX
        ViewHelper.setTextFont(view.findViewById(R.id.txtTitle), AppConfig.AB_FONT);
        // The title and text share the grigioscuro color. Only the title also gets AB_FONT.
        ViewHelper.setTextColor(view.findViewById(R.id.txtTitle), R.color.grigioscuro);
        ViewHelper.setTextColor(view.findViewById(R.id.txtText), R.color.grigioscuro);
        //INIT GALLERY BOX
        ViewHelper.setTextFont(view.findViewById(R.id.boxGallery).findViewById(R.id.txtHeader), AppConfig.AB_FONT);
        // Headers are looked up inside each box because boxGallery, boxItems and boxProfile each
        // contain a txtHeader.
        ViewHelper.setTextColor(view.findViewById(R.id.boxGallery).findViewById(R.id.txtHeader), R.color.grigioscuro);
        //INIT ItemList BOX
        ViewHelper.setTextFont(view.findViewById(R.id.boxItems).findViewById(R.id.txtHeader), AppConfig.AB_FONT);
        ViewHelper.setTextColor(view.findViewById(R.id.boxItems).findViewById(R.id.txtHeader), R.color.grigioscuro);
        // The my_row_separator drawable is set as the divider in the item list, the same drawable
        // ReleaseCoverDetailFragment uses for its child list.
        ViewHelper.setDividerDrawable(view.findViewById(R.id.boxItems).findViewById(R.id.llItemList), R.drawable.my_row_separator);
        //INIT PROFILE BOX
        ViewHelper.setTextFont(view.findViewById(R.id.boxProfile).findViewById(R.id.txtHeader), AppConfig.AB_FONT);
        ViewHelper.setTextColor(view.findViewById(R.id.boxProfile).findViewById(R.id.txtHeader), R.color.grigioscuro);
        ((ImageView)view.findViewById(R.id.boxProfile).findViewById(R.id.btIcon)).setImageResource(R.drawable.my_ic_fullscreen);
        // Only the profile box's separator is hidden. The other boxes keep theirs.
        view.findViewById(R.id.boxProfile).findViewById(R.id.vSeparator).setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void initPOIRow(View view, ReleasePage rp) {
        // Matches ReleaseCoverDetailFragment.setChildRow's right-text styling: uppercase, at most
        // two lines, 14sp, green. It leaves imgLeft and txtIdx as the superclass set them.
        super.initPOIRow(view, rp);
        view.setBackgroundResource(R.color.grigio_extra_lite);
        ((TextView)view.findViewById(R.id.txtRight)).setAllCaps(true);
        ((TextView)view.findViewById(R.id.txtRight)).setMaxLines(2);
        ((TextView)view.findViewById(R.id.txtRight)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ViewHelper.setTextColor(view.findViewById(R.id.txtRight), R.color.verde);
    }

    @Override
    protected ProfileViewSmall getProfileViewSmall(Context ctx) {
        return new InstanceProfileViewSmall(ctx);
    }
}
