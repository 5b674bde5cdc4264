package ch.garnefen.watson.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class WAStatusBar {

    private View statusBarBackground;

    /**
     * The view is always added. Only beta packages on KitKat or newer give it the status bar
     * height and colour; elsewhere its height is 0.
     */
    public void addToView(Activity ctx) {
        // creates a view for the background and adds it to the screen
        statusBarBackground = new View(ctx);
        statusBarBackground.setId(DDUtils.generateViewId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ctx.addContentView(statusBarBackground, layoutParams);

        if (doesSupportCustomStatusBar() && isBetaApp(ctx)) {

            // changes the window's flags so the app will be drawn under the status bar
            Window w = ctx.getWindow();
            // Translucent status lets content draw under the status bar, and the view fills that
            // strip.
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // set the height of the new view to the height of the status bar
            statusBarBackground.getLayoutParams().height = getStatusBarHeight(ctx);

            // sets the background color
            statusBarBackground.setBackgroundColor(0xff009ccc);
        } else {
            // sets the height to 0 to make it invisible
            statusBarBackground.getLayoutParams().height = 0;
        }
    }

    private static boolean isBetaApp(Activity ctx) {
        // True when the package name ends in "beta".
        return ctx.getApplicationContext().getPackageName().endsWith("beta");
    }

    private static boolean doesSupportCustomStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns 0 for non-beta apps, matching the zero-height view, and 0 when the system dimen is
     * not found.
     */
    public static int getStatusBarHeight(Activity ctx) {
        int result = 0;
        if(isBetaApp(ctx)) {
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = ctx.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public View getView() {
        return statusBarBackground;
    }

}
