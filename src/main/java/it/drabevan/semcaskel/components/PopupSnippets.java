/*
 * Builds single-choice popups and the list adapters they display. displayPopupSelector shows a
 * dialog over any ListAdapter and hands the chosen adapter item, or null on cancel, to a
 * PopupSelectorCallback. The two adapter factories return ArrayAdapters over popup_selector_item
 * rows, each with a title in txtRight and an image loaded by Universal Image Loader into imgLeft.
 */
package it.drabevan.semcaskel.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.extras.IssueCategory;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.List;

public class PopupSnippets {
	
	/**
	 * Single-choice popup selector built from the adapter; cancelling reports null
	 */
	public static void displayPopupSelector(Context ctx, final ListAdapter adapter, final PopupSelectorCallback callback) {
		// pack style on our custom SingleChoiceItems dialog
		new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Theme_AppCompat_Light_Dialog) ) 
		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the callback runs, so a callback that opens
				// another dialog does not stack it over this one.
				dialog.dismiss();
				// which is the tapped position; the checked index of -1 means no row starts
				// selected. Tapping the third row gives which 2 and reports adapter.getItem(2).
				callback.onSelected(adapter.getItem(which));
			}
		}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Null tells the caller the user cancelled. Closing the dialog with back or an
				// outside touch calls neither listener, so the callback is not invoked then.
				callback.onSelected(null);
			}
		}).create().show();
	}
	
	/**
	 * Callback structure for getting callback on click / selection
	 */
	public interface PopupSelectorCallback{
		/**
		 * o is whatever the adapter's getItem returns, for example an IssueCategory when the
		 * adapter comes from getIssueCategoriesAdapter.
		 */
		void onSelected(Object o);
	}

	public static ListAdapter getIssueCategoriesAdapter(Context ctx, List<IssueCategory> list) {
		return new ArrayAdapter<IssueCategory>(ctx, R.layout.popup_selector_item, R.id.txtRight, list){
			@Override 
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView handles view recycling and fills txtRight with the item's
				// toString, which the next lines overwrite with the title.
				View v = super.getView(position, convertView, parent);

				IssueCategory item = getItem(position);
				((TextView)v.findViewById(R.id.txtRight)).setText(item.title);
				// The font and image are set on every bind because a recycled row may still show
				// another item's data.
				ViewHelper.setTextFont(v.findViewById(R.id.txtRight), AppConfig.STD_FONT);

				ImageLoader.getInstance().displayImage(item.iconPath, ((ImageView)v.findViewById(R.id.imgLeft)));

				return v;
			}
		};
	}

	public static ListAdapter getContentCategoriesAdapter(Context ctx, List<ContentCategory> list, final int contentCategoryARBackground) {
		return new ArrayAdapter<ContentCategory>(ctx, R.layout.popup_selector_item, R.id.txtRight, list){
			@Override 
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				ContentCategory item = getItem(position);
				((TextView)v.findViewById(R.id.txtRight)).setText(item.title);
				ViewHelper.setTextFont(v.findViewById(R.id.txtRight), AppConfig.STD_FONT);
				
				// The image for this adapter comes from arPath rather than iconPath.
				ImageLoader.getInstance().displayImage(item.arPath, ((ImageView)v.findViewById(R.id.imgLeft)));
				// A value of 0 means no background; any other value is applied as a resource id to
				// the image view.
				if(contentCategoryARBackground!=0)
					v.findViewById(R.id.imgLeft).setBackgroundResource(contentCategoryARBackground);

				return v;
			}
		};
	}

}
