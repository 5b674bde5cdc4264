/*
 * Builds a developer settings screen as a ListView whose rows come from a fixed list of items:
 * header rows show a title, and text-field rows show a label beside an editable value.
 * SettingsAdapter maps each item to a view type, reuses a recycled row view of that type when
 * ListView offers one, and binds it with setItem. Typing in a text-field row passes the full new
 * text to the item's listener, which here saves the host through WASettings on every keystroke.
 */
package ch.garnefen.watson.views.developerSettings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;

import java.util.Arrays;
import java.util.List;

public class DeveloperSettingsActivity extends DDViewController {
    /**
     * Row padding in pixels, computed once when the class loads and shared by both row view types.
     */
    private static final int PADDING = DDUtils.dpToPxRounded(10);

    private RelativeLayout _contentView;
    private ListView _listView;

    private abstract static class Item {
    }

    /**
     * Rows in display order. The host row starts from WASettings.WA_DEV_HOST as read when this
     * activity instance is built, and each edit goes to setWatsonHost with this activity as
     * context. The adapter expects every entry to be either a HeaderItem or a TextFieldItem.
     */
    private List<Item> _settingItems = Arrays.asList(
            new HeaderItem("Basic Settings"),
            new TextFieldItem("Host", "e.g. 127.0.0.1:2151, empty for default.", WASettings.WA_DEV_HOST, new TextFieldItem.OnChangeListener() {
                @Override
                public void onValueChange(String newValue) {
                    WASettings.setWatsonHost(newValue, DeveloperSettingsActivity.this);
                }
            })
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole view tree is built in code: a full-size list inside a RelativeLayout, with the
        // title and status bar added after setContentView.
        _contentView = new RelativeLayout(this);
        _contentView.setBackgroundColor(0xffefeff4);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _listView = new ListView(this);
        // Both focus settings let the EditText inside a row take focus and keyboard input instead
        // of the list row consuming it.
        _listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        _listView.setItemsCanFocus(true);
        _listView.setLayoutParams(params);
        _listView.setAdapter(new SettingsAdapter());
        _contentView.addView(_listView);

        setContentView(_contentView);
        setTitle("Development Settings");
        createStatusBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks the list for focus each time the activity starts; under the focusability set in
        // onCreate, a focusable row child is tried before the list itself.
        _listView.requestFocus();
    }

    /**
     * Describes one editable row: label, hint, starting value and the listener told about edits.
     * Edits are never written back into _value, so the item always supplies its starting text when
     * a row binds to it.
     */
    private static class TextFieldItem extends Item {
        public static abstract class OnChangeListener {
            abstract public void onValueChange(String newValue);
        }

        private String _label;
        private String _hint;
        private String _value;
        private OnChangeListener _onChangeListener;

        public TextFieldItem(String label, String hint, String value, OnChangeListener onChangeListener) {
            _label = label;
            _hint = hint;
            _value = value;
            _onChangeListener = onChangeListener;
        }

        public String getLabel() {
            return _label;
        }

        public String getHint() {
            return _hint;
        }

        public String getValue() {
            return _value;
        }

        public OnChangeListener getOnChangeListener() {
            return _onChangeListener;
        }
    }

    /**
     * Row view for a TextFieldItem: a label on the left and a single-line EditText filling the
     * rest of the width. One instance can be rebound to different items as the list recycles rows.
     */
    private static class TextFieldItemView extends RelativeLayout {
        private TextView _labelView;
        private EditText _editTextView;
        private TextFieldItem _item;

        public TextFieldItemView(Context context) {
            super(context);

            setPadding(PADDING, PADDING, PADDING, PADDING);
            setBackgroundColor(0xffffffff);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(ALIGN_PARENT_LEFT);
            labelParams.addRule(CENTER_VERTICAL);
            _labelView = new TextView(context);
            // The generated id lets the EditText's RIGHT_OF rule refer to this label.
            _labelView.setId(DDUtils.generateViewId());
            _labelView.setLayoutParams(labelParams);
            _labelView.setTextSize(16);

            RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Together with MATCH_PARENT and ALIGN_PARENT_RIGHT, this stretches the field from
            // just right of the label to the right edge, with PADDING between them.
            valueParams.addRule(RelativeLayout.RIGHT_OF, _labelView.getId());
            valueParams.setMargins(PADDING, 0, 0, 0);
            _editTextView = new EditText(context);
            _editTextView.setSingleLine(true);
            _editTextView.setId(DDUtils.generateViewId());
            _editTextView.setLayoutParams(valueParams);
            _editTextView.setTextSize(16);
            _editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs for every text change, including the setText calls in setItem. With no
                    // bound item the change is dropped; a bound item must carry a non-null
                    // listener.
                    if(getItem() != null) {
                        getItem().getOnChangeListener().onValueChange(s.toString());
                    }
                }
            });

            addView(_labelView);
            addView(_editTextView);
        }

        public TextFieldItem getItem() {
            return _item;
        }

        public void setItem(TextFieldItem item) {
            // Rebinding the same item is skipped, so text being typed is not reset. _item is
            // assigned before setText, so the watcher reports the new item's starting value to
            // that item's own listener; when clearing to null, _item is null first and the watcher
            // ignores the change.
            if (_item != item) {
                _item = item;
                if (_item == null) {
                    _labelView.setText(null);
                    _editTextView.setText(null);
                    _editTextView.setHint(null);
                } else {
                    _labelView.setText(_item.getLabel());
                    _editTextView.setText(_item.getValue());
                    _editTextView.setHint(_item.getHint());
                }
            }
        }
    }

    private static class HeaderItem extends Item {
        private String _title;

        public HeaderItem(String title) {
            _title = title;
        }

        public String getTitle() {
            return _title;
        }
    }

    /**
     * Row view for a HeaderItem: one full-width title label, with no background set, unlike the
     * white text-field rows.
     */
    private static class HeaderItemView extends RelativeLayout {
        private TextView _labelView;
        private HeaderItem _item;

        public HeaderItemView(Context context) {
            super(context);

            setPadding(PADDING, PADDING, PADDING, PADDING);

            ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _labelView = new TextView(context);
            _labelView.setLayoutParams(titleParams);
            _labelView.setTextSize(16);

            addView(_labelView);
        }

        public HeaderItem getItem() {
            return _item;
        }

        /**
         * Same pattern as TextFieldItemView.setItem: an unchanged item is skipped, and null clears
         * the title.
         */
        public void setItem(HeaderItem item) {
            if (_item != item) {
                _item = item;
                if (_item == null) {
                    _labelView.setText(null);
                } else {
                    _labelView.setText(_item.getTitle());
                }
            }
        }
    }

    /**
     * Non-static so it can read the activity's _settingItems; Arrays.asList gives a fixed-size
     * list and nothing here modifies it, so count and positions stay constant while the screen is
     * shown.
     */
    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _settingItems.size();
        }

        @Override
        public Object getItem(int position) {
            return _settingItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; they stay unique because the list never changes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values getItemViewType returns for real items, 0 and 1, because
            // ListView keeps one recycling pool per type and only passes back a convertView of the
            // same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows map to type 0 and text-field rows to type 1; getView's switch uses the
            // same numbers.
            Object item = getItem(position);

            if (item instanceof HeaderItem) {
                return 0;
            } else if (item instanceof TextFieldItem) {
                return 1;
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            switch (getItemViewType(position)) {
                case 0: {
                    HeaderItem item = (HeaderItem) getItem(position);
                    // The cast relies on ListView passing only a recycled type-0 view here; null
                    // means there is nothing to reuse, so a new view is built.
                    HeaderItemView headerView = (HeaderItemView) convertView;
                    if (headerView == null) {
                        headerView = new HeaderItemView(parent.getContext());
                    }
                    headerView.setItem(item);
                    view = headerView;
                    break;
                }
                case 1: {
                    TextFieldItem item = (TextFieldItem) getItem(position);
                    // Same reuse rule as the header case, for type-1 views.
                    TextFieldItemView textFieldView = (TextFieldItemView) convertView;
                    if (textFieldView == null) {
                        textFieldView = new TextFieldItemView(parent.getContext());
                    }
                    textFieldView.setItem(item);
                    view = textFieldView;
                    break;
                }
            }
            return view;
        }
    }
}
