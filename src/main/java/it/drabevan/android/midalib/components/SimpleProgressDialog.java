// Stand-in for midalib's SimpleProgressDialog (library source not in the project), written from its callers.
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;

import it.drabevan.android.midalib.R;

public class SimpleProgressDialog {

    /** Shows and returns a light, non-cancellable dialog with a spinner in the given colour. */
    public static AlertDialog simpleLightProgressDialog(Context ctx, @ColorRes int color) {
        ProgressBar bar = new ProgressBar(ctx);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(ctx.getColor(color)));
        FrameLayout box = new FrameLayout(ctx);
        int pad = (int) (24 * ctx.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.Base_Theme_AppCompat_Light_Dialog_Alert)
                .setView(box)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
