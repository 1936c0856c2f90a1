/*
 * An autocomplete text field that suggests earlier entries from the database. Each edit restarts a
 * 350 ms timer on the handler, unless it is a completion or comes from setDataSilently. When the
 * timer fires, QueryWatcher.runQuery builds a UNION query over tables chosen by tableName and
 * passes the rows through FilteredCursor with the typed text. It then installs up to 10 results in
 * a fresh SuggestionAdapter. Every non-silent change also reaches the registered ValueListener.
 * CommentBoxState carries the text across instance-state saves, and a custom selection menu adds a
 * clean item.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.ResourceIds;
import com.beldetec.money.util.FilteredCursor;

import java.util.ArrayList;

public class CommentBox extends AppCompatAutoCompleteTextView
	implements View.OnClickListener, View.OnLongClickListener
{
    private final Context context;
    /**
     * Receives the text after each non-silent change and on notifyTextChanged; when null, nobody
     * is told.
     */
    private ValueListener listener;
    /**
     * True only while setDataSilently runs setText. The watcher sees it because setText dispatches
     * the callbacks synchronously, so programmatic fills neither query nor notify.
     */
    private boolean silentUpdate = false;
    /**
     * Picks the tables runQuery searches; it comes from the styled attributes or from
     * setTableName, and an empty string widens the search to every table runQuery lists.
     */
    private String tableName;
    /**
     * Created with the thread that builds the view and used only to delay queries; each keystroke
     * removes the pending one before posting anew.
     */
    private final Handler handler = new Handler();
    /**
     * toString returns the stored value, so the one-line dropdown shows it and picking an item
     * inserts that text.
     */
    public class Suggestion
    {
        public final String value;
        public Suggestion(String str){
            this.value = str;
        }
        @Override
        public String toString(){
            return this.value;
        }
    }
    /**
     * Backed directly by the list runQuery built; getCount and getItem read that list, not the
     * superclass copy.
     */
    public static class SuggestionAdapter extends ArrayAdapter{
        private ArrayList<Suggestion> suggestions = new ArrayList<>();
        private final Context context;
        public SuggestionAdapter(Context context, ArrayList<Suggestion> suggestions){
            super(context, android.R.layout.simple_dropdown_item_1line, suggestions);
            this.suggestions = suggestions;
            this.context = context;
        }

        public Suggestion getSuggestion(int position){
            return this.suggestions.get(position);
        }

        @Override
        public int getCount() {
            return this.suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getSuggestion(position);
        }

        /**
         * Does no matching of its own: whatever the constraint, it returns the whole list, since
         * runQuery has already matched rows against the text. Publishing only refreshes the
         * dropdown.
         */
        private class SuggestionFilter extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filteredResults = new FilterResults();
                filteredResults.values= SuggestionAdapter.this.suggestions;
                filteredResults.count = SuggestionAdapter.this.suggestions.size();
                return filteredResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                SuggestionAdapter.this.notifyDataSetChanged();
            }

        }

        @Override
        public Filter getFilter(){
            return new SuggestionFilter();
        }
    }
	public CommentBox(Context context) {
		super(context);
		this.context = context;
		this.setupListeners();
	}

	public CommentBox(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		this.loadAttributes(attrs);
		this.setupListeners();
	}

	public CommentBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.loadAttributes(attrs);
		this.setupListeners();
	}
	private void loadAttributes(AttributeSet attrs){
		// Reads position 18 of the shared text-box attribute array as the table name; the
		// TypedArray is recycled right after and must not be read again.
		TypedArray tArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.textBoxAttrs);
		this.tableName = tArray.getString(18);
        tArray.recycle();
	}
    private void setSuggestions(ArrayList<Suggestion> items){
        // A new adapter replaces the old one on every query result, which also discards the
        // previous suggestions.
        this.setAdapter(new SuggestionAdapter(context, items));
    }
    private boolean isCompleting(){
        return this.isPerformingCompletion();
    }
	private void setupListeners(){
		this.setOnLongClickListener(this);
		this.addTextChangedListener(new QueryWatcher());
		// onCreateActionMode adds the clean item to the selection menu, and returning true keeps
		// the mode shown. Clicks on any other item return false, so the platform handles them.
		this.setCustomSelectionActionModeCallback(new ActionMode.Callback(){

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if(item.getItemId() == R.id.popup_clean){
					CommentBox.this.clearAndRefocus();
					return true;
				}
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(0, R.id.popup_clean, 0, context.getString(R.string.popup_clean));
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {	}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
			
		});
	}

    private CommentBox getMe(){
        return this;
    }
    private long getTextBoxId(){
        return this.getId();
    }
    public class QueryWatcher implements TextWatcher{
        /**
         * Appends a UNION ALL branch that reads L23 from tableName, left-joined to masterTableName
         * on a.C1 = w.id. The C24 test is on the joined row, so rows with no match (w.C24 NULL)
         * pass. runQuery passes the paired table as the first argument.
         */
        private void appendUnionSelect(final String tableName, final String masterTableName, StringBuilder query){
            query.append(" UNION ALL ");
            query.append(" SELECT DISTINCT a.").append("L23");
            query.append(" FROM ").append(tableName).append(" a");
            query.append(" LEFT JOIN ").append(masterTableName).append(" w");
            query.append(" ON a.").append("C1").append(" = w.").append("id");
            query.append(" WHERE ((w.").append("C24").append(" IS NULL) OR (w.").append("C24").append(" != '1'))");
            query.append(" AND ((a.").append("L23").append(" IS NOT NULL) OR (a.").append("L23").append(" != ''))");
            query.append(" ");
        }
        /**
         * Single-table branch with the same C24 and L23 conditions. The trailing space keeps the
         * next fragment apart.
         */
        private void appendSelect(final String tableName, StringBuilder query){
            query.append(" SELECT DISTINCT ").append("L23");
            query.append(" FROM ").append(tableName);
            query.append(" WHERE ((").append("C24").append(" IS NULL) OR (").append("C24").append(" != '1'))");
            query.append(" AND ((").append("L23").append(" IS NOT NULL) OR (").append("L23").append(" != ''))");
            query.append(" ");
        }
        /**
         * Queries only when the trimmed text is 2 to 14 characters long: "ab" runs, "a" or a
         * 15-character text does not. Otherwise an empty list is installed and the dropdown is
         * dismissed.
         */
        public void runQuery(CharSequence s){
            int curPos = 0;
            final String caption = s.toString();
            final ArrayList<Suggestion> suggestions = new ArrayList<>();
            if(caption.trim().length() > 1 && caption.trim().length() < 15) {
                String tableName = CommentBox.this.tableName;
                String masteTableName = null;
                boolean lookForAll = false;
                // An empty table name means searching everything, starting from T14.
                if ("".equals(tableName)) {
                    lookForAll = true;
                    tableName = "T14";
                }
                // Only T14 and T9 have a paired table; any other name is read alone without the
                // outer wrapper.
                if("T14".equals(tableName)){
                    masteTableName = "T36";
                }else if("T9".equals(tableName)){
                    masteTableName = "T37";
                }
                StringBuilder mQuery = new StringBuilder("");
                // With a paired table the branches are wrapped as SELECT DISTINCT L23 FROM ( ...
                // ), so duplicates across the UNION ALL collapse. For "T9" this gives the T9
                // select, UNION ALL the T37 join, then " ) ".
                if(masteTableName != null){
                    mQuery.append(" SELECT DISTINCT ").append("L23").append(" FROM (");
                }
                appendSelect(tableName, mQuery);
                if(masteTableName != null){
                    appendUnionSelect(masteTableName, tableName, mQuery);
                    // When searching everything, the parenthesis stays open so the extra branches
                    // below land inside the same subquery; the closing " ) " is appended after the
                    // T10 branch.
                    if(!lookForAll){
                        mQuery.append(" ) ");
                    }
                }
                if(lookForAll){
                    mQuery.append(" UNION ALL ");
                    appendSelect("T9", mQuery);
                    appendUnionSelect("T37", "T9", mQuery);
                    mQuery.append(" UNION ALL ");

                    appendSelect("T18", mQuery);
                    mQuery.append(" UNION ALL ");

                    appendSelect("T19", mQuery);
                    mQuery.append(" UNION ALL ");

                    appendSelect("T10", mQuery);
                    mQuery.append(" ) ");
                }

                // Runs synchronously on the handler's thread with no bound arguments; the SQL is
                // built only from fixed names and tableName.
                SQLiteDatabase mydb = HandyApplication.getDatabase().getReadableDatabase();
                Cursor cursor = mydb.rawQuery(mQuery.toString(), new String[] {});
                if(cursor!=null){
                    if(cursor.getCount() > 0){
                        // Rows pass through FilteredCursor with the typed text and the L23 column
                        // index, and only the rows it yields become suggestions.
                        FilteredCursor filteredCursor = new FilteredCursor(cursor, caption, cursor.getColumnIndex("L23"));
                        // at most 10 suggestions
                        while(filteredCursor.moveToNext()){
                            suggestions.add(new Suggestion(filteredCursor.getString(cursor.getColumnIndex("L23"))));
                            // curPos counts the added suggestions; the tenth one stops the loop.
                            curPos++;
                            if(curPos >= 10){
                                break;
                            }
                        }
                    }
                    // The cursor is closed whether or not it had rows, but only when rawQuery
                    // returned one.
                    cursor.close();
                }
            }
            // Runs for short text too, so stale suggestions from an earlier query never stay
            // visible.
            CommentBox.this.setSuggestions(suggestions);
            if(suggestions.size()==0){
                CommentBox.this.dismissDropDown();
            }else {
                showDropDown();
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Unlike onTextChanged, this does not check isCompleting, so a picked suggestion is
            // reported to the listener too.
            if(!silentUpdate && listener != null){
                listener.onValueChanged(getMe(), getTextBoxId(), getTextValue());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Skips queries while a suggestion is being inserted, so picking one does not start a
            // new lookup, and during silent fills.
            if(CommentBox.this.isCompleting() || silentUpdate){
                return;
            }
            // Suggestions depend on preference I76, true by default; when it is false nothing is
            // ever queried.
            if(BaseActivity.getDefaultPrefs().getBoolean("I76", true)) {
                // Cancels every pending run before posting. Typing "abc" quickly thus yields a
                // single query, 350 ms after the last key.
                CommentBox.this.handler.removeCallbacksAndMessages(null);
                CommentBox.this.handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        runQuery(s);
                    }
                },350);
            }
        }
    }

	@Override
	public void onClick(View v){
		
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	public boolean isTextEmpty(){
        // Text made only of whitespace counts as empty.
        return this.getText().toString().trim().length() == 0;
    }
    public void clearAndRefocus(){
        // Not silent: the listener is told about the empty text, and the scheduled query installs
        // an empty list because the length is below 2.
        this.setText("");
        // Preference B26, false by default, decides whether the keyboard is shown after clearing.
        if(BaseActivity.getDefaultPrefs().getBoolean("B26", false)){
            this.showKeyboard();
        }
    }
    public void showKeyboard(){
        InputMethodManager keyboard = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(keyboard != null) {
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    public void clearText(){
        this.setText("");
    }
    public String getTextValue(){
        return this.getText().toString();
    }

    /**
     * Carries the field's text next to the superclass state. writeToParcel appends it after the
     * super fields, and the Parcel constructor reads it back in that order.
     */
    private static class CommentBoxState extends BaseSavedState{
        @SuppressWarnings("unused")
        public static final Creator<CommentBoxState> CREATOR = new Creator<CommentBoxState>() {
            @Override
            public CommentBoxState createFromParcel(Parcel source) {
                return new CommentBoxState(source);
            }

            @Override
            public CommentBoxState[] newArray(int size) {
                return new CommentBoxState[size];
            }
        };
        private String text;
        @SuppressWarnings("unused")
        public CommentBoxState(Parcel parcel){
            super(parcel);
            if(parcel != null) {
                this.text = parcel.readString();
            }
        }
        public CommentBoxState(Parcelable stuff){
            super(stuff);
        }
        @Override
        public void writeToParcel(Parcel out, int flags){
            super.writeToParcel(out, flags);
            if(out != null){
                // A null text is written as "", so restoring always reads a string.
                out.writeString(this.text == null ? "" : this.text);
            }
        }
    }
    @Override
    public void onRestoreInstanceState(Parcelable state){
        // States not produced by onSaveInstanceState go straight to the superclass.
        if(!(state instanceof CommentBoxState)){
            super.onRestoreInstanceState(state);
            return;
        }
        CommentBoxState ss = (CommentBoxState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // A plain setText, so restoring runs the watcher: the listener hears the restored text and
        // a query may be scheduled.
        this.setText(ss.text);
    }
    @Override
    public Parcelable onSaveInstanceState(){
        Parcelable superState = super.onSaveInstanceState();
        CommentBoxState ss = new CommentBoxState(superState);
        ss.text = this.getTextValue();
        return ss;
    }
    public interface ValueListener {
        public void onValueChanged(CommentBox commentBox, long textBoxId, String newValue);
    }
    public void setCallbackListener(ValueListener listener){
        this.listener = listener;
    }
    /**
     * Tells the value listener about the current text, as an edit by the user does.
     */
    public void notifyTextChanged(){
        if(listener != null){
            listener.onValueChanged(getMe(), getTextBoxId(), getTextValue());
        }
    }
    public void setDataSilently(String data){
        // The flag is set only around setText, so later user edits are reported and queried again.
        this.silentUpdate = true;
        this.setText(data);
        this.silentUpdate = false;
    }
    /**
     * Only affects queries run after this call; suggestions already shown stay until the next
     * edit.
     */
    public void setTableName(String tableName){
        this.tableName = tableName;
    }
}
