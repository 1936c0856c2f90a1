/*
 * A drop-down of key/label/extra entries that tracks the selected entry's key and reports user
 * picks to a listener. The caller fills it with populate, which attaches an adapter and selects
 * the entry matching a key. When the code itself changes the selection, it arms suppressSelection
 * first, so onItemSelected drops that one event without haptics or a callback. The key and the
 * item list are written to saved state and rebuilt through populate on restore.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldetec.money.MainActivity;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;

public class SpinnerBox extends AppCompatSpinner
        implements AdapterView.OnItemSelectedListener {

    /**
     * One-shot flag. When true, the next onItemSelected only clears it and returns, so a
     * programmatic selection does not reach the listener. It is public, so outside code can arm it
     * too.
     */
    public boolean suppressSelection = false;

    private final Context context;
    /**
     * Key of the current entry. It is set on programmatic and user selection, and set to null by
     * onNothingSelected.
     */
    private String entityKey;
    /**
     * The same list object that populate passes to the adapter, so positions here match adapter
     * positions.
     */
    private ArrayList<EntityItem> items;
    private SelectionListener callbackListener;

    public SpinnerBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SpinnerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    public SpinnerBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    private void init() {
    }

    private void readAttributes(AttributeSet attrs) {
    }

    private void performHaptic(View v) {
        // Haptics fire only when the spinner lives in MainActivity. In any other context this does
        // nothing.
        if (context instanceof MainActivity) {
            ((MainActivity)context).hapticFeedback(v);
        }
    }

    /**
     * Linear search that stops at the first entry whose key equals the argument. If no entry
     * matches, or items is null, both the key and the selection stay as they were.
     */
    private void selectByKey(String entityKey) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            EntityItem ei = items.get(i);
            String eik = ei.getKey();
            if (entityKey.equals(eik)) {
                // The flag is armed before setSelection so the event that the change raises is
                // swallowed. The key is stored directly here, because onItemSelected will return
                // early.
                suppressSelection = true;
                setEntityKey(ei.getKey());
                setSelection(i);
                break;
            }
        }
    }

    /**
     * items must be non-null, since its size is read. A null, empty or whitespace-only currentKey
     * falls back to the first entry. For example, "  " trims to length 0, so the key of entry 0 is
     * used.
     */
    public void populate(ArrayList<EntityItem> items, String currentKey) {
        setData(items);
        EntityItemAdapter adapter = new EntityItemAdapter(context,
                android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        // The listener is attached after the adapter, so all selection events from here on pass
        // through onItemSelected and its suppress check.
        setOnItemSelectedListener(this);
        if (currentKey == null || currentKey.trim().length() == 0) {
            if (items.size() > 0) {
                // Arms the flag for the selection event at position 0 that the new adapter raises,
                // and records that entry's key without notifying the listener.
                suppressSelection = true;
                setEntityKey(items.get(0).getKey());
            }
        } else {
            selectByKey(currentKey);
        }
    }

    /**
     * Reads the extra of the entry at the selected position. It needs items to be set and a row to
     * be selected, because position -1 would fail in get.
     */
    public String getCurrentExtra() {
        return items.get(getSelectedItemPosition()).getExtra();
    }

    public ArrayList<EntityItem> getData() {
        return items;
    }

    public String getEntityKey() {
        return entityKey;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
        if (suppressSelection) {
            suppressSelection = false;
            return;
        }
        performHaptic(v);
        EntityItem ei = items.get(i);
        setEntityKey(ei.getKey());
        if (callbackListener != null) {
            callbackListener.onSelected(getId(), getEntityKey(), ei.getLabel(), ei.getExtra());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Clears the key, so getEntityKey returns null until the next selection.
        setEntityKey(null);
        performHaptic(adapterView);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SpinnerState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SpinnerState ss = (SpinnerState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Rebuilds the adapter from the saved list and reselects the saved key. With an empty
        // saved list, nothing is selected.
        populate(ss.items, ss.entityKey);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SpinnerState ss = new SpinnerState(superState);
        // With no data yet, the state keeps an empty list and a null key.
        if (items != null) {
            ss.entityKey = getEntityKey();
            // Copies the entries into the state's own list, so later changes to the list the
            // spinner holds do not touch the state.
            ss.items.addAll(items);
        }
        return ss;
    }

    @Override
    public boolean performClick() {
        performHaptic(this);
        return super.performClick();
    }

    public void setCallbackListener(SelectionListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void setData(ArrayList<EntityItem> items) {
        this.items = items;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * Sets the key, then moves the visible selection to the matching entry unless it is already
     * shown.
     */
    public void setEntityKeyAndSelection(String entityKey) {
        this.entityKey = entityKey;
        int pos = getSelectedItemPosition();
        // Reselecting the current item fires no selection event, so suppression is not armed.
        if (items != null && entityKey != null && pos >= 0 && pos < items.size()
                && entityKey.equals(items.get(pos).getKey())) {
            return;
        }
        // If no entry matches, the key stays as set above while the visible row is left unchanged.
        selectByKey(entityKey);
    }

    /**
     * Immutable entry. The Parcel order is key, label, extra, and it must match between the Parcel
     * constructor and writeToParcel.
     */
    public static class EntityItem implements Parcelable {
        public static final Creator<EntityItem> CREATOR = new Creator<EntityItem>() {
            @Override
            public EntityItem createFromParcel(Parcel in) {
                return new EntityItem(in);
            }

            @Override
            public EntityItem[] newArray(int size) {
                return new EntityItem[size];
            }
        };
        private String key;
        private String label;
        private String extra;

        private EntityItem(Parcel in) {
            key = in.readString();
            label = in.readString();
            extra = in.readString();
        }

        public EntityItem(String key, String label) {
            this(key, label, null);
        }

        public EntityItem(String key, String label, String extra) {
            this.key = key;
            this.label = label;
            this.extra = extra;
        }

        public String getExtra() { return extra; }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(label);
            dest.writeString(extra);
        }
    }

    /**
     * Saved view state holding the current key and a copy of the entries. The fields are written
     * and read in this order: key, then list.
     */
    private static class SpinnerState extends BaseSavedState {
        public static final Creator<SpinnerState> CREATOR = new Creator<SpinnerState>() {
            public SpinnerState createFromParcel(Parcel in) {
                return new SpinnerState(in);
            }

            public SpinnerState[] newArray(int size) {
                return new SpinnerState[size];
            }
        };
        private final ArrayList<EntityItem> items;
        private String entityKey;

        public SpinnerState(Parcel in) {
            super(in);
            items = new ArrayList<>();
            // The null check skips reading the fields, and an empty list remains.
            if (in != null) {
                entityKey = in.readString();
                in.readTypedList(items, EntityItem.CREATOR);
            }
        }

        public SpinnerState(Parcelable superState) {
            super(superState);
            items = new ArrayList<>();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if (out != null) {
                out.writeString(entityKey);
                out.writeTypedList(items);
            }
        }
    }

    /**
     * Inner adapter that sets each row's text from the entry label, at a text size taken from the
     * app's form setting.
     */
    public class EntityItemAdapter extends ArrayAdapter<EntityItem> {
        final Context context;
        ArrayList<EntityItem> items = null;
        private float textSize = 14f;

        public EntityItemAdapter(Context context, int textViewResourceId, ArrayList<EntityItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
            // The form text size goes through pxToDp, and the result is passed to setTextSize,
            // whose float overload uses scaled-pixel units.
            this.textSize = AppUtils.pxToDp(AppUtils.getFormTextSize(context));
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Drop-down rows are built through super.getView, so they inflate the layout given to
            // the constructor.
            View row = super.getView(position, cnvtView, prnt);
            TextView label = (TextView) row.findViewById(android.R.id.text1);
            if (label != null) {
                label.setText(items.get(position).getLabel());
                label.setTextSize(textSize);
            }
            return row;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = super.getView(position, view, parent);
            TextView label = (TextView) row.findViewById(android.R.id.text1);
            if (label != null) {
                label.setText(items.get(position).getLabel());
                label.setTextSize(textSize);
                // Zeroes only the left padding of the collapsed view and keeps the other three
                // sides.
                label.setPadding(0, label.getPaddingTop(),
                        label.getPaddingRight(), label.getPaddingBottom());
            }
            return row;
        }
    }

    public interface SelectionListener {
        /**
         * spinnerId is the view id widened to long, so several spinners can share one listener.
         */
        void onSelected(long spinnerId, String entityKey, String entityItemLabel, String entityExtra);
    }
}
