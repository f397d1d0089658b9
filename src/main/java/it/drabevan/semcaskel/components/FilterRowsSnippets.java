/*
 * Builds a row of tappable category filter icons inside a container view and flips their on/off
 * state. populateFilters clears the container and inflates one row per ContentCategory through
 * createFilterRow, which stores the category bean in the row's tag and mirrors its enabled flag in
 * the selected state of both the row and its icon. toggleFilterItem reads that tag back from a
 * clicked view, inverts the bean's enabled flag and updates the same two selected states.
 */
package it.drabevan.semcaskel.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.semcaskel.R;

import java.util.List;

public class FilterRowsSnippets {

	/* Populates the row of icon filters, hiding the container when there are none */
	public static void populateFilters(Context ctx, ViewGroup parentView, int layout, List<ContentCategory> filters, View.OnClickListener callback) {		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		
		// Clearing first means repeated calls replace the rows instead of stacking duplicates, and
		// an empty list leaves no stale rows behind.
		parentView.removeAllViews();

		// A null list and an empty list are treated alike: the container is hidden.
		if(filters!=null && filters.size() > 0){
				parentView.setVisibility(View.VISIBLE);
				for (int i = 0; i < filters.size(); i++) {
					View itemView = createFilterRow(inflater, parentView, layout, filters.get(i), callback);
					parentView.addView(itemView);
				}
		}
		else{
			parentView.setVisibility(View.GONE);
		}

		
	}


	public static View createFilterRow(LayoutInflater inflater, ViewGroup parentView, int layout, ContentCategory item, View.OnClickListener callback) {
		// Inflated without attaching, because populateFilters adds the row itself.
		final View itemView = inflater.inflate(layout, parentView, false);
				
		Drawable selector = ViewHelper.makeFilterSelector(itemView.getResources(), item.getIcon(), DrawableHelper.DrawableTransforms.Alpha50);
		((ImageView)itemView.findViewById(R.id.imgIcon)).setImageDrawable(selector);
		itemView.setSelected(item.enabled);
		((ImageView)itemView.findViewById(R.id.imgIcon)).setSelected(item.enabled);
		// The tag carries the bean so that the click callback and toggleFilterItem can recover the
		// category from the view alone.
		itemView.setTag(item);
		itemView.setOnClickListener(callback);
		
		return itemView;
	}


	
	
	/* Visualize a certain filter state according to its item bean */
	public static void toggleFilterItem(View v){
		// Views without a ContentCategory tag are left untouched.
		if(v!=null && v.getTag()!=null && (v.getTag() instanceof ContentCategory)){
			ContentCategory item = (ContentCategory) v.getTag();
			// The bean itself is changed, so whoever holds the filters list sees the new enabled
			// value.
			item.enabled = !item.enabled;
			
			v.setSelected(item.enabled);
			v.findViewById(R.id.imgIcon).setSelected(item.enabled);
		}
	}


}
