// Stand-in for midalib's MyHorizontalScrollView (library source not in the project), written from its callers.
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    public MyHorizontalScrollView(Context context) {
        super(context);
    }
}
