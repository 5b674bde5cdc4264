package ch.garnefen.watson.views.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoFanCorner;
import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.views.menu.fancorner.cells.WAFanCornerCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The fan corner: a list of four actions opened by a tap on the logo. Rate the app opens the
 * store, send feedback opens the reader report form, like on Facebook opens the Facebook page,
 * and the newsletter row expands to an e-mail field whose button signs the address up at the
 * newsletter URL.
 */
@SuppressLint("ViewConstructor")
public class WAViewFanCorner extends RelativeLayout {

    /**
     * Run by the newsletter cell's button; the cell fills in the typed address and its field.
     */
    public static abstract class WAFanCornerCompletionBlock implements Runnable {
        public String email;
        public EditText editText;
    }

    private Activity _activity;
    private WAController _controller;
    private WeakReference<WaMenuDelegate> _weakDelegate;

    private RelativeLayout _listHolder;
    private ArrayList<WAVoFanCorner> _items = new ArrayList<WAVoFanCorner>();

    public WAViewFanCorner(Activity activity, WAController controller, WaMenuDelegate delegate) {
        super(activity);
        _activity = activity;
        _controller = controller;
        _weakDelegate = new WeakReference<WaMenuDelegate>(delegate);

        setBackgroundColor(DDUtils.isPad() ? 0xFFF0F1F2 : 0xFF222222);
        // Taps on the panel itself must not fall through to the backdrop, which closes the menus.
        setClickable(true);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setId(DDUtils.generateViewId());
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(scrollView);

        _listHolder = new RelativeLayout(activity);
        _listHolder.setId(DDUtils.generateViewId());
        scrollView.addView(_listHolder, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addItem("Rate the app", R.drawable.abo_star_light, -1, WAVoFanCorner.WAFanCornerAction.WAFanCornerActionRateApp);
        addItem("Send feedback", R.drawable.btn_email, -1, WAVoFanCorner.WAFanCornerAction.WAFanCornerActionSendFeedback);
        addItem("Like us on Facebook", R.drawable.icon_facebook, -1, WAVoFanCorner.WAFanCornerAction.WAFanCornerActionLikeOnFacebook);
        addItem("Newsletter", R.drawable.btn_email, R.drawable.flipper_arrow, WAVoFanCorner.WAFanCornerAction.WAFanCornerActionGetNewsletter);
    }

    private void addItem(String labelKey, int iconResource, int accessoryResource, WAVoFanCorner.WAFanCornerAction action) {
        final WAVoFanCorner item = new WAVoFanCorner();
        item.label = Translate.translate(labelKey);
        item.iconResource = iconResource;
        item.accessoryResource = accessoryResource;
        item.action = action;

        // Each cell sits below the one before, so an expanded cell pushes the rest down.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(WAFanCornerCell.WA_FANCORNER_CELL_HEIGHT));
        if (!_items.isEmpty()) {
            lp.addRule(RelativeLayout.BELOW, _items.get(_items.size() - 1).cell.getId());
        }
        lp.bottomMargin = DDUtils.dpToPxRounded(1);
        item.cell = new WAFanCornerCell(_activity);
        item.cell.setId(DDUtils.generateViewId());
        item.cell.setLayoutParams(lp);
        item.cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction(item);
            }
        });
        _listHolder.addView(item.cell);
        _items.add(item);
    }

    /**
     * Binds every cell again, collapsed, with the session user's e-mail in the newsletter field.
     */
    public void update() {
        for (WAVoFanCorner item : _items) {
            item.expanded = false;
            bindItem(item);
        }
    }

    private void bindItem(WAVoFanCorner item) {
        item.cell.setItem(item);
        WAVoSessionUser user = _controller.getSessionUser();
        String userEmail = (user != null && user.email != null) ? user.email : "";
        item.cell.setEmail(userEmail, new WAFanCornerCompletionBlock() {
            @Override
            public void run() {
                // email and editText are this block's fields, filled in by the cell.
                subscribeNewsletter(email, editText);
            }
        });
    }

    private void performAction(WAVoFanCorner item) {
        switch (item.action) {
            case WAFanCornerActionRateApp:
                try {
                    openUrl(WASettings.WA_MARKET_URL);
                } catch (ActivityNotFoundException e) {
                    // Without a store app the store's web page opens instead.
                    openUrl(WASettings.WA_PLAYSTORE_URL);
                }
                break;
            case WAFanCornerActionSendFeedback:
                closeFanCorner();
                _controller.presentUserInputFormModal(_activity);
                break;
            case WAFanCornerActionLikeOnFacebook:
                openUrl(WASettings.WA_FACEBOOK_URL);
                break;
            case WAFanCornerActionGetNewsletter:
                item.expanded = !item.expanded;
                bindItem(item);
                break;
        }
    }

    private void openUrl(String url) {
        if (DDUtils.hasContent(url)) {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void closeFanCorner() {
        WaMenuDelegate delegate = _weakDelegate.get();
        if (delegate != null) {
            delegate.closeFanCorner(null);
        }
    }

    /**
     * Posts the address as form field "email" to the newsletter URL. A 2xx answer thanks the user
     * and collapses the row; any other answer shows an error and keeps the address for a retry.
     */
    private void subscribeNewsletter(String email, final EditText editText) {
        WAFanCornerCell cell = newsletterItem().cell;
        if (email == null || !cell.isEmail(email.trim())) {
            DDUtils.makeAlert(_activity, Translate.translate("please enter a valid e-mail address"));
            return;
        }

        ContentValues params = new ContentValues();
        params.put("email", email.trim());
        AMServiceRequest2 req = new AMServiceRequest2(WASettings.WA_NEWSLETTER_URL, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(params);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                if (request != null && request.statusCode >= 200 && request.statusCode < 300) {
                    if (editText != null) {
                        editText.setText("");
                    }
                    WAVoFanCorner item = newsletterItem();
                    item.expanded = false;
                    bindItem(item);
                    DDUtils.makeAlert(_activity, Translate.translate("thank_you"));
                } else {
                    DDUtils.makeAlert(_activity, Translate.translate("there was an error"));
                }
            }
        });
        req.start();
    }

    private WAVoFanCorner newsletterItem() {
        for (WAVoFanCorner item : _items) {
            if (item.action == WAVoFanCorner.WAFanCornerAction.WAFanCornerActionGetNewsletter) {
                return item;
            }
        }
        return null;
    }
}
