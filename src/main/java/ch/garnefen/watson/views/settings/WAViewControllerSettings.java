/*
 * Activity that lists notification tags under a translated header and passes the user's choices to
 * the push controller. onCreate builds the layout in code and fills the list from the push
 * controller's local tags. onStart subscribes to the push controller and asks it to load the
 * available tags; when it notifies with the notifications key, the list is refilled. onPause hands
 * the adapter's current tags to register, and onStop and onDestroy unsubscribe. DDListAdapter
 * holds the tag array and binds each tag to a reused WACellSettings row.
 */
package ch.garnefen.watson.views.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoTag;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.views.settings.cells.WACellSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This class displays the settings view
 */
public class WAViewControllerSettings extends DDViewController implements Observer {

	private ListView _tableView;
	/**
	 * Created by the first populateView call and reused after that; getTags needs it to be
	 * non-null.
	 */
	private DDListAdapter adapter;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		RelativeLayout.LayoutParams lp;

		// contentView
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout _contentView = new RelativeLayout(this);
		_contentView.setId(R.id.settings_content_view);
		_contentView.setBackgroundColor(0xFFEFEFF4);
		_contentView.setLayoutParams(lp);
		this.setTitle(Translate.translate("settings"));
		
		// txtTitle
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(DDUtils.dpToPxRounded(15), DDUtils.dpToPxRounded(40), 0, 0);
		TextView _txtTitle = new TextView(this);
		_txtTitle.setId(R.id.settings_txt_title);
		_txtTitle.setLayoutParams(lp);
		_txtTitle.setPadding(0, DDUtils.dpToPxRounded(10), 0, DDUtils.dpToPxRounded(10));
		_txtTitle.setBackgroundColor(0x00000000);
		_txtTitle.setTypeface(Skin.FontGudea());
		_txtTitle.setTextSize(16);
		_txtTitle.setText(Translate.translate("notifications").toUpperCase());
		_contentView.addView(_txtTitle);

        // tableView
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The list fills the space below the title.
		lp.addRule(RelativeLayout.BELOW, _txtTitle.getId());
        _tableView = new ListView(this);
        _tableView.setId(R.id.settings_table_view);
        _tableView.setLayoutParams(lp);
        _tableView.setDivider(null);
        _tableView.setDividerHeight(DDUtils.dpToPxRounded(2));
        _tableView.setBackgroundColor(0xFFEFEFF4);
        _contentView.addView(_tableView);
		
        
		this.setContentView(_contentView);
		
		// Needs _tableView to exist already, since the first call attaches the adapter to it.
		populateView();

		this.createStatusBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The observer is added before the load starts, so the notification that follows the load
		// reaches update.
		this.getController().getPushController().addObserver(this);
		this.getController().getPushController().loadAvailableTags();
        WAGoogleAnalytics.trackView("Settings");
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on each pause with every tag the adapter holds; getTags gives null when there are
		// none.
		this.getController().getPushController().register(this.getTags());
	}

    private List<WAVoTag> getTags() {
        List<WAVoTag> tags = null;
        // The list is created only once there is a first item, so zero items gives null and not an
        // empty list.
        for (int i=0; i<adapter.getCount(); i++) {
        	if (tags == null) {
        		tags = new ArrayList<WAVoTag>();
        	}
            tags.add((WAVoTag)adapter.getItem(i));
        }
        return tags;
    }
	
	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
        // onDestroy removes the observer again; java.util.Observable ignores removing an observer
        // that is not registered.
        this.getController().getPushController().deleteObserver(this);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        this.getController().getPushController().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications with any other payload are ignored.
		if (data != null && (data instanceof String) && data.equals("WA_OBSERVER_KEY_NOTIFICATIONS")) {
			this.populateView();
		}
	}
	
	private void populateView() {
		WAVoTag[] tags = this.getController().getPushController().getLocalTagsAsArray();
		if (adapter == null) {
			// The first call creates and attaches the adapter; later calls swap its array and tell
			// the list to redraw.
			adapter = new DDListAdapter(this, tags);
			_tableView.setAdapter(adapter);
		} else {
			adapter.setData(tags);
			adapter.notifyDataSetChanged();
		}
	}
	
	public class DDListAdapter extends BaseAdapter  {
	    private Activity activity;
	    /**
	     * Starts empty, so a null tag array gives a count of 0; setData also ignores null and
	     * keeps the previous array.
	     */
	    private WAVoTag[] list = new WAVoTag[0];

	    public DDListAdapter(Activity a, WAVoTag[] items) {
	        activity = a;
	        if (items != null) {
	        	list = items;
	        }
	    }
	    
	    public void setData(WAVoTag[] items) {
	    	if (items != null) {
	    		list = items;
	    	}
	    }

	    public int getCount() {
	        return list.length;
	    }

	    public Object getItem(int position) {
	        return list[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent)  {
	    	WAVoTag tag = list[position];
	    	WACellSettings cell;
	        // A recycled row is cast back, which holds because this adapter only creates
	        // WACellSettings; a new id is generated only for new cells.
	        if (convertView == null)  {
	        	cell = new WACellSettings(activity);
	        	cell.setId(DDUtils.generateViewId());
	        } else {
	        	cell = (WACellSettings)convertView;
	        }
	        cell.setData(tag);
	        return cell;
	    }
	}
}
