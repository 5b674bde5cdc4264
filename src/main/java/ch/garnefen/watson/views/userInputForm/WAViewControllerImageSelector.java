/*
 * Shows the device's images in a grid of square cells sized to fill the screen width, lets the
 * user toggle any number of them by tapping, and returns the chosen ones to the caller. onCreate
 * builds the layout, then takes the image list either from saved state or from a MediaStore query
 * in getImagesList, and hands it to ImageAdapter. That adapter's list is the one shared state:
 * taps flip each entry's selected flag, onSaveInstanceState stores it, and processSelectedImages
 * filters it into the result intent. Thumbnails load asynchronously through SmartImageLoader, and
 * a tag check keeps a recycled cell from showing a late bitmap meant for another position.
 */
package ch.garnefen.watson.views.userInputForm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoImageParcelable;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.util.Translate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WAViewControllerImageSelector extends DDViewController {
	private SmartImageLoader smartImageLoader;
	/**
	 * Edge of each square cell in pixels. onCreate sets it to 128dp and then recomputes it so
	 * whole columns fill the width; the adapter uses it both for cell size and for the bitmap size
	 * it requests.
	 */
	private int PICTURE_SIZE;
	private GridView _gridView;
	/**
	 * Bundle key under which the list, with its selection flags, survives activity recreation.
	 */
	private static final String IMAGES_LIST_PARCELABLE = "IMAGES_LIST_PARCELABLE";
	/**
	 * Extra key under which the caller finds the selected images in the result intent.
	 */
	public static final String SELECTED_IMAGES_LIST = "SELECTED_IMAGES_LIST";
	private ImageAdapter imageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		smartImageLoader = SmartImageLoader.getSharedInstance(this);

		PICTURE_SIZE = DDUtils.dpToPxRounded(128);
		final int PICTURE_PADDING = DDUtils.dpToPxRounded(2);

		// get the width of the screen
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int screenWidth = size.x;
		// Padding on each side of the screen is taken off before the columns are counted.
		screenWidth = screenWidth - PICTURE_PADDING * 2;
		// number of whole columns that fit, then stretch the pictures to fill the width
		int howmany = screenWidth / (PICTURE_SIZE + PICTURE_PADDING * 2);
		// Example with a 1080 px screen, 4 px padding and 256 px cells: width 1072, howmany = 1072
		// / 264 = 4, size = 1072 / 4 - 8 = 260. The division is integer, so it is already
		// truncated before floor. howmany must be at least 1, since this line divides by it.
		PICTURE_SIZE = (int) Math.floor(screenWidth / howmany) - PICTURE_PADDING * 2;
		
		/*
		 * Create the content Holder
		 */
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout _content = new RelativeLayout(this);
		_content.setId(R.id.userinput_imageselector);
		_content.setLayoutParams(params);
		_content.setBackgroundColor(Color.WHITE);
		setContentView(_content);

		/*
		 * Create the Select button
		 */
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		Button buttonSelect = new Button(this);
		buttonSelect.setId(R.id.userinput_imageselector_select_button);
		buttonSelect.setLayoutParams(buttonParams);
		buttonSelect.setText(Translate.translate("done"));
		buttonSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processSelectedImages();
			}
		});
		_content.addView(buttonSelect);

		/*
		 * Create the gridview for the select of the images
		 */
		RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Puts the grid above the button, so the button stays pinned at the bottom while the grid
		// scrolls.
		gridParams.addRule(RelativeLayout.ABOVE, buttonSelect.getId());
		gridParams.rightMargin = PICTURE_PADDING;
		gridParams.leftMargin = PICTURE_PADDING;
		gridParams.topMargin = PICTURE_PADDING*2;

		// Prepare the grid view
		_gridView = new GridView(_content.getContext());
		_gridView.setId(R.id.userinput_imageselector_gridview);
		_gridView.setLayoutParams(gridParams);
		// AUTO_FIT with the computed column width and stretching lets the grid choose the column
		// count itself.
		_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		_gridView.setNumColumns(GridView.AUTO_FIT); // or some integer greater
		_gridView.setColumnWidth(PICTURE_SIZE);
		_gridView.setHorizontalSpacing(PICTURE_PADDING);
		_gridView.setVerticalSpacing(PICTURE_PADDING*2);
		_gridView.setGravity(Gravity.CENTER);
		_content.addView(_gridView);

		// Load the Images
		ArrayList<WAVoImageParcelable> _imagesCellList;
		// A restored list keeps the user's selection across recreation; otherwise a fresh query
		// returns every image unselected.
		if (savedInstanceState != null && savedInstanceState.containsKey(IMAGES_LIST_PARCELABLE)) {
			_imagesCellList = (ArrayList<WAVoImageParcelable>) savedInstanceState.get(IMAGES_LIST_PARCELABLE);
		} else {
			_imagesCellList = this.getImagesList();
		}

		// create the adapter and set it to the grid view
		imageAdapter = new ImageAdapter(this, _imagesCellList);
		_gridView.setAdapter(imageAdapter);

		// Bind click events
		_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// getItem returns null, so the flag is read and written directly on the adapter's
				// list. invalidateViews then re-runs getView on the visible cells, which redraws
				// the selection mark.
				imageAdapter.mImageCellList.get(position).selected = !imageAdapter.mImageCellList.get(position).selected;
				_gridView.invalidateViews();
			}
		});

		// Create Status bar
		createStatusBar();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		_gridView.invalidateViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		_gridView.invalidateViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the adapter's current list, flags included, for the restore branch in onCreate.
		outState.putParcelableArrayList(IMAGES_LIST_PARCELABLE, imageAdapter.mImageCellList);
	}

	private void processSelectedImages() {
		ArrayList<WAVoImageParcelable> selectedImages = new ArrayList<WAVoImageParcelable>();
		// super.getClass() returns this object's runtime class; only the extras matter to the
		// caller that receives the result.
		Intent rIntent = new Intent(this, super.getClass());

		// Keeps grid order; an empty selection still returns RESULT_OK with an empty list.
		for (WAVoImageParcelable imageCell : imageAdapter.mImageCellList) {
			if (imageCell.selected) {
				selectedImages.add(imageCell);
			}
		}

		rIntent.putParcelableArrayListExtra(SELECTED_IMAGES_LIST, selectedImages);
		setResult(Activity.RESULT_OK, rIntent);
		finish();
	}

	/**
	 * Queries external images sorted by bucket display name and keeps rows whose path exists on
	 * disk and whose lower-cased name ends in one of the listed suffixes. The suffixes are
	 * compared without a dot, and no two of them can match the same name, so each row adds at most
	 * one entry.
	 */
	public ArrayList<WAVoImageParcelable> getImagesList() {
		ArrayList<WAVoImageParcelable> imagesCellList = new ArrayList<WAVoImageParcelable>();
		ContentResolver cr = this.getContentResolver();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// attempting to retreive columns
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		File file;
		// Columnm to retreive from result set
		String[] proj = { MediaStore.Images.Media.DATA };
		// moves cursor to first position
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			while (true) {
				String absolutePathOfImage = cursor.getString(cursor.getColumnIndex(proj[0]));
				file = new File(absolutePathOfImage);
				if (file.exists()) {
					String[] photoformats = { "jpg", "png", "gif", "jpeg" };
					for (String photoformat : photoformats) {
						if (file.getName().toLowerCase().endsWith(photoformat)) {
							// The stored index is the cursor's row position in this query, not the
							// image's _ID.
							imagesCellList.add(new WAVoImageParcelable(absolutePathOfImage, cursor.getPosition(), false));
						}
					}
				}

				if (!cursor.isLast()) {
					cursor.moveToNext();
				} else {
					break;
				}
			}
		}
		cursor.close();
		return imagesCellList;
	}

	/**
	 * Wraps the list shared with the activity. getItem and getItemId return placeholders, so
	 * callers index mImageCellList by position instead.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<WAVoImageParcelable> mImageCellList;

		public ImageAdapter(Context c, ArrayList<WAVoImageParcelable> imagesCellList) {
			mContext = c;
			mImageCellList = imagesCellList;
		}

		public int getCount() {
			return mImageCellList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout cellItem;
			ImageView imageView;
			ImageView dynamicIndicator;

			// A new cell holds the image as child 0 and the selection mark as child 1; the
			// recycled branch depends on that order.
			if (convertView == null) {
				// we'll need a ImageView and a dynamic Indicator
				cellItem = new RelativeLayout(mContext);
				cellItem.setId(DDUtils.generateViewId());
				cellItem.setLayoutParams(new GridView.LayoutParams(PICTURE_SIZE, PICTURE_SIZE));

				// Add the Image
				imageView = new ImageView(mContext);
				imageView.setId(DDUtils.generateViewId());
				imageView.setLayoutParams(new GridView.LayoutParams(PICTURE_SIZE, PICTURE_SIZE));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cellItem.addView(imageView);

				// Add the Selection Mark
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				dynamicIndicator = new ImageView(mContext);
				dynamicIndicator.setId(DDUtils.generateViewId());
				dynamicIndicator.setLayoutParams(params);
				dynamicIndicator.setImageResource(R.drawable.picture_cross);
				// This second setId replaces the generated id, so the mark's id is
				// userinput_overlay.
				dynamicIndicator.setId(R.id.userinput_overlay);
				cellItem.addView(dynamicIndicator);
			} else {
				// use recycled view
				cellItem = (RelativeLayout) convertView;

				imageView = (ImageView) cellItem.getChildAt(0);
				dynamicIndicator = (ImageView) cellItem.getChildAt(1);
			}

			// Hidden until its own bitmap arrives, so a recycled cell doesn't briefly show the
			// previous picture.
			imageView.setVisibility(View.INVISIBLE);

			final File file = new File(mImageCellList.get(position).imagePath);
			// The tag is this call's File object, and the callback compares it by identity. Only
			// the load from the latest getView for this view can therefore set the bitmap.
			imageView.setTag(file);
			// A weak reference keeps a pending load from holding a discarded view alive.
			final WeakReference<ImageView> weakReference = new WeakReference<ImageView>(imageView);
			smartImageLoader.getImageBitmap(file, new Point(PICTURE_SIZE, PICTURE_SIZE), new SmartImageLoaderHandler() {
				@Override
				public void run() {
					ImageView weakImageView = weakReference.get();
					if (weakImageView != null && weakImageView.getTag() == file) {
						weakImageView.setImageBitmap(bitmap);
						weakImageView.setVisibility(View.VISIBLE);
					}
				}
			});

			// set the indicator
			if (mImageCellList.get(position).selected) {
				dynamicIndicator.setVisibility(View.VISIBLE);
			} else {
				dynamicIndicator.setVisibility(View.INVISIBLE);
			}

			return cellItem;
		}
	}
}
