/*
 * A ScrollView that passes its scroll-position changes to an attached AditionView through
 * onPositionChanged. It remembers the last values it passed on and drops a callback that repeats
 * all four of them.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AditionScrollView extends ScrollView {

    private int t;
    private int l;
    private int oldt;
    private int oldl;
    AditionView aditionView;

    public AditionScrollView(Context context) {
        super(context);
    }

    public AditionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // only report changes
        if (    this.t != t
                || this.l != l
                || this.oldl != oldl
                || this.oldt != oldt
        ) {
            // The fields start at 0, so a first callback with all four values at 0 is dropped as a
            // repeat.
            this.t = t;
            this.l = l;
            this.oldt = oldt;
            this.oldl = oldl;
            // With no view attached, nothing is forwarded, but the values are still recorded.
            if (aditionView!=null) {
                aditionView.onPositionChanged(l,t,oldl,oldt);
            }
        }
    }

    public void setAditionView(AditionView aditionView) {
        this.aditionView = aditionView;
    }
}
