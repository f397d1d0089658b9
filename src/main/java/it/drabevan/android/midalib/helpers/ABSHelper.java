// Stand-in for midalib's ABSHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/** Action bar title in a given font. */
public class ABSHelper {

    public static void setTitleWithFont(AppCompatActivity activity, Typeface font, String title) {
        setTitleWithFont(activity.getSupportActionBar(), font, title);
    }

    public static void setTitleWithFont(AppCompatActivity activity, Typeface font, @StringRes int title) {
        setTitleWithFont(activity, font, activity.getString(title));
    }

    public static void setTitleWithFont(ActionBar ab, Typeface font, String title) {
        if (ab == null)
            return;
        SpannableString s = new SpannableString(title != null ? title : "");
        if (font != null)
            s.setSpan(new TypefaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);
    }
}
