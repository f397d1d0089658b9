/*
 * Inflates the rows of a user-profile form: a labelled spinner, a checkbox, a plain label and a
 * read-only label/value field. Each factory inflates its layout without attaching it to parent,
 * fills the texts and applies AppConfig.STD_FONT. Spinner options are JSONObjects obtained from
 * MyUserUtils.getSelectValues(valueKey). Their shown text is picked by a language-suffixed key,
 * both in the closed spinner and in its dropdown.
 */
package it.drabevan.semcaskel.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.MyUserUtils;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserProfileSnippets {

	/** Get a spinner filled with options for user-profile */
	public static  View getSpinner(Context c, ViewGroup parent, String label, JSONObject valueKey, String defToSelect){
		// Not attached to parent; the caller adds the returned view.
		View view = LayoutInflater.from(c).inflate(R.layout.user_profile_item_combo, parent, false);

		((TextView)view.findViewById(R.id.txtLabel)).setText(label);
		ViewHelper.setTextFont(view.findViewById(R.id.txtLabel), AppConfig.STD_FONT);

		List<JSONObject> options = MyUserUtils.getSelectValues(valueKey);
		((Spinner)view.findViewById(R.id.ddlSelect)).setAdapter(getSelectValueAdapter(c, options));

		// With a null default the spinner keeps its initial position; otherwise the index is
		// looked up by MyUserUtils from the same valueKey.
		if(defToSelect!=null)
			((Spinner)view.findViewById(R.id.ddlSelect)).setSelection(MyUserUtils.getSelectValueIndex(valueKey, defToSelect));

		return view;
	}
	/**
	 * Any exception while building the adapter yields null, which getSpinner passes straight to
	 * setAdapter.
	 */
	private static SpinnerAdapter getSelectValueAdapter(Context ctx, List<JSONObject> list) {
		try{
			// simple_spinner_item is given without a text view id, so the adapter's root view is a
			// TextView; that is why getView and getDropDownView cast v directly.
			ArrayAdapter<JSONObject> result = new ArrayAdapter<JSONObject>(ctx, android.R.layout.simple_spinner_item, list){
				@Override 
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);

					JSONObject item = getItem(position);
					((TextView)v).setText(item.optString("label"+SEMCAInterface.getLanguage().toUpperCase()));     
					ViewHelper.setTextColor(v, R.color.quasinero);
					ViewHelper.setTextFont(v, AppConfig.STD_FONT);

					return v;
				}

				@Override 
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					// The open list builds its rows from the dropdown resource set below, so the
					// localized text, color and font are applied there too.
					View v = super.getDropDownView(position, convertView,parent);

					JSONObject item = getItem(position);
					((TextView)v).setText(item.optString("label"+SEMCAInterface.getLanguage().toUpperCase()));                
					ViewHelper.setTextColor(v, R.color.quasinero);
					ViewHelper.setTextFont(v, AppConfig.STD_FONT);

					return v;
				}
			};
			// The dropdown rows use a different layout from the closed spinner, which keeps
			// simple_spinner_item.
			result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return result;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public static View getCheck(Context c, ViewGroup parent, String label, JSONObject valueKey, boolean toSelect) {
		View view = LayoutInflater.from(c).inflate(R.layout.user_profile_item_check, parent, false);

		((CheckBox)view.findViewById(R.id.chkCheck)).setText(label);
		((CheckBox)view.findViewById(R.id.chkCheck)).setChecked(toSelect);

		return view;
	}

	public static View getLabel(Context c, ViewGroup parent, String label) {
		View view = LayoutInflater.from(c).inflate(R.layout.user_profile_item_field, parent, false);

		((TextView)view.findViewById(R.id.txtLabel)).setText(label);
		ViewHelper.setTextFont(view.findViewById(R.id.txtLabel), AppConfig.STD_FONT);
		// This row uses the field layout for a label alone, so the value view is hidden.
		view.findViewById(R.id.txtValue).setVisibility(View.GONE);

		return view;
	}
	
	/** Populates the given layout with a read-only label and value. A null or empty value is displayed as "---". */
	public static View getReadField(Context c, ViewGroup parent, int layoutId, String label, String value) {
		// The caller's layout must contain both txtLabel and txtValue.
		View view = LayoutInflater.from(c).inflate(layoutId, parent, false);

		((TextView)view.findViewById(R.id.txtLabel)).setText(label);
		ViewHelper.setTextFont(view.findViewById(R.id.txtLabel), AppConfig.STD_FONT);
		
		// isEmpty is true for null and "", so both show "---", while a value of " " is shown
		// unchanged.
		String finalValue = StringUtils.isEmpty(value)?"---":value;
		((TextView)view.findViewById(R.id.txtValue)).setText(finalValue);
		ViewHelper.setTextFont(view.findViewById(R.id.txtValue), AppConfig.STD_FONT);		

		return view;
	}



}
