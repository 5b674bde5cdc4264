package ch.garnefen.watson.views.gallery.imagePage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoGalleryImage;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.views.customViews.AspectFillImageView;

import java.net.URL;

/**
 * One gallery image with its caption (title and text) over the lower edge. In a front cell a tap
 * on the image asks the delegate to open the full-screen gallery; in the full-screen gallery it
 * asks the delegate to toggle the captions of all pages. The caption's "more"/"less" links switch
 * this page between short and long text; other links go to the link handler. When the image
 * fails to load, a tap on the reload label asks the delegate to reload.
 */
@SuppressLint("ViewConstructor")
public class WAViewControllerImagePage extends WAViewControllerPage {

	private static final long CAPTION_FADE_DURATION = 300;

	private boolean _inFrontCell;
	private WAController _controller;
	private WAVoGalleryImage _vo;
	private boolean _showLongText = false;

	private ImageView _imageView;
	private TextView _reloadLabel;
	private LinearLayout _caption;
	private TextView _title;
	private TextView _text;

	/**
	 * The peek preview needs nothing from the page: the pager sets the page width.
	 */
	public WAViewControllerImagePage(Context context, boolean inFrontCell, boolean showPeekPreview, WAController controller) {
		super(context);
		_inFrontCell = inFrontCell;
		_controller = controller;

		setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The front cell is filled edge to edge; the full-screen gallery shows the whole image.
		if (inFrontCell) {
			_imageView = new AspectFillImageView(context);
		} else {
			_imageView = new ImageView(context);
			_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		_imageView.setId(DDUtils.generateViewId());
		_imageView.setLayoutParams(lp);
		_imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				WAViewControllerPageDelegate delegate = getDelegate();
				if (delegate != null) {
					if (_inFrontCell) {
						delegate.openGallery();
					} else {
						delegate.toggleImageCaption(WAViewControllerImagePage.this);
					}
				}
			}
		});
		addView(_imageView);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_reloadLabel = new TextView(context);
		_reloadLabel.setId(DDUtils.generateViewId());
		_reloadLabel.setLayoutParams(lp);
		_reloadLabel.setTextColor(Color.WHITE);
		_reloadLabel.setTypeface(Skin.FontGudeaBold());
		_reloadLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		_reloadLabel.setText(Translate.translate("reload"));
		_reloadLabel.setVisibility(GONE);
		_reloadLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				WAViewControllerPageDelegate delegate = getDelegate();
				if (delegate != null && _vo != null) {
					delegate.onReload(_vo.index);
				}
			}
		});
		addView(_reloadLabel);

		int padding = DDUtils.dpToPxRounded(10);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_caption = new LinearLayout(context);
		_caption.setId(DDUtils.generateViewId());
		_caption.setOrientation(LinearLayout.VERTICAL);
		_caption.setLayoutParams(lp);
		_caption.setPadding(padding, padding, padding, padding);
		_caption.setBackgroundColor(Color.argb(170, 0, 0, 0));
		addView(_caption);

		_title = new TextView(context);
		_title.setTextColor(Color.WHITE);
		_title.setTypeface(Skin.FontGudeaBold());
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		_caption.addView(_title);

		_text = new TextView(context);
		_text.setTextColor(Color.WHITE);
		_text.setTypeface(Skin.FontGudea());
		_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		_text.setMovementMethod(LinkMovementMethod.getInstance());
		if (inFrontCell) {
			_text.setMaxLines(3);
		}
		_caption.addView(_text);
	}

	public void setVo(WAVoGalleryImage vo, boolean captionVisible) {
		_vo = vo;
		_showLongText = false;
		populateCaption();
		_caption.setVisibility(captionVisible && hasCaption() ? VISIBLE : GONE);
		loadImage();
	}

	/**
	 * Shows or hides the caption. Only the page the user tapped fades; the others switch at once.
	 */
	public void setTextIsVisible(boolean visible, boolean isActivePage) {
		int visibility = visible && hasCaption() ? VISIBLE : GONE;
		if (_caption.getVisibility() == visibility) {
			return;
		}
		_caption.setVisibility(visibility);
		if (isActivePage) {
			AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(CAPTION_FADE_DURATION);
			_caption.startAnimation(fade);
		}
	}

	private boolean hasCaption() {
		return _vo != null && (DDUtils.hasContent(_vo.title) || _text.length() > 0);
	}

	private void populateCaption() {
		_title.setText(_vo.title);
		_title.setVisibility(DDUtils.hasContent(_vo.title) ? VISIBLE : GONE);
		Spanned text = _showLongText ? _vo.getText() : _vo.getTextShort();
		_text.setText(withLinkHandling(text));
		_text.setVisibility(_text.length() > 0 ? VISIBLE : GONE);
	}

	/**
	 * Replaces the caption's links by ones that switch the text length here or go to the link
	 * handler.
	 */
	private CharSequence withLinkHandling(Spanned text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (URLSpan urlSpan : builder.getSpans(0, builder.length(), URLSpan.class)) {
			final String url = urlSpan.getURL();
			int start = builder.getSpanStart(urlSpan);
			int end = builder.getSpanEnd(urlSpan);
			builder.removeSpan(urlSpan);
			builder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					onLinkClicked(url);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	private void onLinkClicked(String url) {
		if (WAVoGalleryImage.WA_URL_GALLERY_TEXT_SHOW_LONG.equals(url) || WAVoGalleryImage.WA_URL_GALLERY_TEXT_SHOW_SHORT.equals(url)) {
			if (_inFrontCell) {
				// The front cell has no room for the long text; it is read in the gallery.
				WAViewControllerPageDelegate delegate = getDelegate();
				if (delegate != null) {
					delegate.openGallery();
				}
			} else {
				_showLongText = WAVoGalleryImage.WA_URL_GALLERY_TEXT_SHOW_LONG.equals(url);
				populateCaption();
			}
		} else if (getContext() instanceof Activity) {
			WALinkHandler.handleLinkWithoutSharing(url, _controller, (Activity) getContext(), false);
		}
	}

	private void loadImage() {
		final WAVoGalleryImage vo = _vo;
		String imageUrl = (_inFrontCell && DDUtils.hasContent(vo.thmbImageUrl)) ? vo.thmbImageUrl : vo.imageUrl;
		URL url = DDUtils.createUrlRelativeToBaseUrl(imageUrl);
		_imageView.setImageBitmap(null);
		_reloadLabel.setVisibility(GONE);
		if (url == null) {
			_reloadLabel.setVisibility(VISIBLE);
			return;
		}
		SmartImageLoader.getSharedInstance(getContext()).getImageBitmapWithCompletionHandler(url, null, new SmartImageLoaderHandler() {
			@Override
			public void run() {
				// A page rebound to another image ignores the late answer for the old one.
				if (_vo != vo) {
					return;
				}
				if (bitmap != null) {
					_imageView.setImageBitmap(bitmap);
				} else {
					_reloadLabel.setVisibility(VISIBLE);
				}
			}
		});
	}
}
