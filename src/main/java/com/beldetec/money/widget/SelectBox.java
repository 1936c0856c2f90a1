/*
 * A text field for picking a database record from the table named by tableName, either by typing
 * or by a selection dialog opened from the right-hand icon. Typing is debounced. After 350 ms
 * loadSuggestions queries the table and replaces the adapter, and choosing an item or a dialog
 * result stores the record id in entityIds. When typed text matches nothing, a left-hand save icon
 * appears, and tapping it inserts the text as a new record. Code that writes text itself sets
 * suppressTextEvents first, so the text watcher does not drop the stored id or start a new query.
 * Listeners are told about choices, saves, focus loss and text changes.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.ResourceIds;
import com.beldetec.money.selection.SelectionList;
import com.beldetec.money.catalog.account.AccountListFragment;
import com.beldetec.money.category.CategoryType;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.FilteredCursor;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("rawtypes")
public class SelectBox extends AppCompatAutoCompleteTextView implements SelectionList.SelectionListener {

	/**
	 * Shared by all instances and read once from preference "S19" (null means not read yet). It
	 * becomes true when the user confirms the save dialog, and while it is false that dialog is
	 * shown before each insert.
	 */
	private static Boolean hintShown = null;

	/**
	 * Shared cache of preference "S20", defaulting to true. When false, loadSuggestions filters
	 * with SQL LIKE and LIMIT; when true, it fetches every row and filters in memory with
	 * FilteredCursor.
	 */
	private static Boolean autoCompleteLimited = null;

	// entity #1, #2... #N
	private final ArrayList<Long> entityIds = new ArrayList<Long>();

	/**
	 * Matched to entityIds by index in multi-select mode; single-select uses index 0. setEntityId
	 * changes only entityIds, so the two lists can differ in length.
	 */
	private final ArrayList<String> entityNames = new ArrayList<String>();

	/**
	 * Created by loadIcons only when the view already has a right compound drawable; once it is
	 * non-null, loadIcons returns early.
	 */
	private Drawable selectionIcon;
	private Drawable acceptIcon;
	private Drawable saveIcon;

    private EntityChosenListener callbackListener;
	private SaveListener saveListener;
	private FocusLostListener focusLostListener;
	private TextChangeListener textChangeListener;
	private EntityAdapter adapter;
	public final Context context;
	/**
	 * Set around every internal setText so the watcher only empties the adapter instead of
	 * clearing the id and reloading. It must be reset to false afterwards or user typing would
	 * stop triggering suggestions.
	 */
	private boolean suppressTextEvents = false;
	private boolean limitedSearch = false;
	private boolean multiSelect = false;
	private boolean readOnly = false;
	private boolean exchangeFilter;
	private boolean sortByTypeFilter;

    /**
     * Suffix shown as "name (extra)" in a coloured span, only while the box is unfocused and in
     * single-select mode.
     */
    private String extraText;
	/**
	 * The plain name kept while the text carries the extra suffix, so getEntityName returns "Cash"
	 * rather than "Cash (USD)".
	 */
	private String displayName;
	private String tableName;
	private String dialogTitle;
	private int accentColor;
	private int tintColor;
	/**
	 * Resource id of a SpinnerBox whose key limits the categories offered; 0 means no parent box.
	 */
	private int parentViewId;
	private boolean validateOnFocusLoss = true;

	/**
	 * Debounces suggestion loading: every user edit removes all pending runnables before posting a
	 * new one.
	 */
	private final Handler handler = new Handler();

	public SelectBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readAttributes(attrs);
		initView();
	}

	public SelectBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(attrs);
		initView();
	}

	/**
	 * Skips readAttributes, so every flag keeps its field default: not read-only, single-select,
	 * validate on focus loss.
	 */
	public SelectBox(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	/**
	 * Shared by the click and keyboard-selection listeners. Positions past the current item list
	 * are ignored because the list is replaced on each load.
	 */
	private void selectItem(int position) {
		if (position >= adapter.getItems().size()) {
			return;
		}
		EntityItem selectedItem = adapter.getItems().get(position);
		String extra = selectedItem.extra;

		if (!multiSelect) {
			setEntityFromItem(adapter.getItems().get(position));
		}
		else {
			addEntityIfAbsent(adapter.getItems().get(position).id, adapter.getItems().get(position).name);
		}
		// Clearing both fields makes setEntityTextInternally take its plain branch, so no old
		// suffix is kept.
		this.extraText = null;
		this.displayName = null;
		this.suppressTextEvents = true;
		// displayText is set only for limited-search items that have a comment. For name "Food"
		// and comment "Home", the list shows "Food (Home)" but the box gets "Food".
		setEntityTextInternally(selectedItem.displayText == null ? getEntityName() : selectedItem.displayText);
		this.suppressTextEvents = false;
		hideKeyboard();
		setError(null);
		showNormalState();
		// moves cursor to the end of typed string
		setSelection(getText().length());
		// extra is the item's key, which is only set for table "T2", and is passed to the listener
		// as its last argument.
		if (this.callbackListener != null) {
			this.callbackListener.onEntityChosen(getMe(), getSelectBoxId(), getEntityId(), getEntityName(), extra);
		}
	}

	/**
	 * Reads attributes by index within the SELECT_BOX styleable, then recycles the array. This
	 * must run before initView because initView consults readOnly and multiSelect.
	 */
	private void readAttributes(AttributeSet attrs) {
		TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SELECT_BOX);
		this.dialogTitle = a.getString(16);
		this.tableName = a.getString(18);
		this.limitedSearch = a.getBoolean(6, false);
		this.readOnly = a.getBoolean(1, false);
		this.validateOnFocusLoss = a.getBoolean(20, true);
		this.multiSelect = a.getBoolean(9, false);
		this.parentViewId = a.getResourceId(15, 0);
		this.exchangeFilter = a.getBoolean(10, false);
		this.sortByTypeFilter = a.getBoolean(12, false);
		a.recycle();
	}

	/**
	 * An empty result for non-blank text means no record matches, so the save icon is offered for
	 * inserting the typed text.
	 */
	private void updateIcons(final ArrayList<EntityItem> items) {
		if (items.size() == 0) {
			showRequiredState();
		} else {
			showNormalState();
		}
	}

	private void resetAdapter(final ArrayList<EntityItem> items) {
		adapter = new EntityAdapter(this.context, items, accentColor, tintColor);
		setAdapter(adapter);
	}

	/**
	 * Keeps index 0 of both lists together, growing each list from empty when needed.
	 */
	private void replaceFirstEntity(Long entityId, String entityName) {
		if (entityIds.size() > 0) {
			entityIds.set(0, entityId);
		} else {
			entityIds.add(entityId);
		}
		if (entityNames.size() > 0) {
			entityNames.set(0, entityName);
		} else {
			entityNames.add(entityName);
		}
	}

	/**
	 * Duplicate ids are ignored by a linear scan, and the existing name for that id is kept.
	 */
	private void addEntityIfAbsent(Long entityId, String entityName) {
		boolean present = false;
		for (Long id : entityIds) {
			if (entityId.equals(id)) {
				present = true;
				break;
			}
		}
		if (!present) {
			entityIds.add(entityId);
			entityNames.add(entityName);
		}
	}

	private SelectBox getMe() {
		return this;
	}

	private void initView() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both down and up are consumed inside an icon's area so the field does not move
				// its cursor there. The action fires only on ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

					SelectBox et = (SelectBox) v;
					// Compound drawables come in the order left, top, right, bottom, so index 2 is
					// the selection icon and index 0 the save or accept icon.
					Drawable rightDrawable = et.getCompoundDrawables()[2];

					if (rightDrawable != null) {
						// x and y coordinates of the touch-point
						final float x = event.getX();
						final float w = v.getWidth();
						final float px = v.getPaddingRight();
						float wI = rightDrawable.getBounds().width();
						// For width 400, right padding 16 and icon width 60, any touch with x of
						// 324 or more counts as the icon.
						if (x >= (w - px - wI)) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								showSelectionDialog();
							}
							return true;
						}
					}
					Drawable leftDrawable = et.getCompoundDrawables()[0];

					if (leftDrawable != null) {
						final float x = event.getX();
						float lp = v.getPaddingLeft();
						// A positive left padding is reduced by 8 before testing. For padding 20
						// and icon width 60, touches at x of 72 or less hit the icon.
						if (lp > 0) {
							lp -= 8;
						}
						final float px = lp;
						float wI = leftDrawable.getBounds().width();
						if (x <= (wI + px)) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								showHintThenAccept();
							}
							return true;
						}
					}
				}
				return false;
			}
		});

		addTextChangedListener(new SelectBoxTextWatcher());

		this.accentColor = AppUtils.getThemeColor(this.context, android.R.attr.colorAccent);
		this.tintColor = AppUtils.getThemeColor(this.context, R.attr.handyImageTintColor);

		this.adapter = new EntityAdapter(this.context, new ArrayList<EntityItem>(), this.accentColor, this.tintColor);
		setAdapter(this.adapter);

		if (!this.readOnly) {
			setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Clears the box and reports a null id to the listener. If preference "B26" is
					// true, it also takes focus and calls onReset, which toggles the soft
					// keyboard.
					clearEntity();
					if (SelectBox.this.callbackListener != null) {
						SelectBox.this.callbackListener.onEntityChosen((SelectBox) v, getSelectBoxId(), getEntityId(), getEntityName(), null);
					}
					if (BaseActivity.getDefaultPrefs().getBoolean("B26", false)) {
						setFocusableInTouchMode(true);
						setFocusable(true);
						SelectBox.this.requestFocus();
						onReset();
					}
					return true;
				}
			});
		}

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// In multi-select mode the text shows a count-prefixed list; with no names yet it is
		// empty.
		if (this.multiSelect) {
			setEntityTextInternally(null);
		}

		if (this.readOnly) {
			setClickable(false);
			setCursorVisible(false);
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}

	/**
	 * Icon size is the right drawable's intrinsic width, or 22 dp when there is none. The size is
	 * computed before the early return, which skips layout-editor previews and repeat loads once
	 * selectionIcon exists.
	 */
	private void loadIcons() {
		Drawable rightDrawable = getCompoundDrawables()[2];
		int size = rightDrawable == null ? AppUtils.dpToPx(22) : rightDrawable.getIntrinsicWidth();
		if (isInEditMode() || selectionIcon != null) {
			return;
		}
		if (rightDrawable != null) {
			if (this.readOnly) {
				selectionIcon = AppUtils.getTintedDrawable(this.context, R.drawable.selection_empty);
			} else {
				selectionIcon = AppUtils.getTintedDrawable(this.context, R.drawable.selection_icon);
			}
		}
		if (selectionIcon != null) {
			selectionIcon.setBounds(0, 0, size, size);
		}
		saveIcon = AppUtils.getTintedDrawable(this.context, R.drawable.selection_save);
		if (saveIcon != null) {
			saveIcon.setBounds(0, 0, size, size);
		}
		acceptIcon = AppUtils.getTintedDrawable(this.context, R.drawable.selection_accept);
		if (acceptIcon != null) {
			acceptIcon.setBounds(0, 0, size, size);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * The dialog opens only when the context is a PinLockActivity; otherwise only the keyboard is
	 * hidden. The dialog reports back through onSelected.
	 */
	private void showSelectionDialog() {
        if (this.readOnly) {
            return;
        }
        hideKeyboard();

        if (this.context instanceof PinLockActivity) {

			((PinLockActivity) this.context).hapticFeedback(this);

			SelectionDialog.newInstance(SelectBox.this, this.dialogTitle, this.tableName,
                    getEntityId(), false, this.parentViewId)
					.show(((PinLockActivity) this.context).getSupportFragmentManager(), SelectionDialog.class.getName());
        }
	}

	private void shake() {
		startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake));
	}

	private void showRequiredError() {
		setError(this.context.getString(R.string.required_field_error));
	}

	/**
	 * Inserts the typed text as a new record and stores the returned id at index 0 before
	 * notifying listeners, so they receive the new id. The name list is not changed. The accept
	 * icon shows for one second.
	 */
	private void acceptSelection() {
        String entityName = getText().toString();
        this.setEntityId(HandyApplication.getDatabase().insertRecord(tableName, entityName));
        onSelectionChanged();
		setError(null);
        this.extraText = null;
		this.displayName = null;
        loadIcons();
        setCompoundDrawables(acceptIcon, null, this.selectionIcon, null);

		if (this.saveListener != null) {
			this.saveListener.onSave(getSelectBoxId(), getEntityId(), getEntityName());
		}
		if (this.callbackListener != null) {
			this.callbackListener.onEntityChosen(this, getSelectBoxId(), getEntityId(), getEntityName(), null);
		}

		// Uses a fresh Handler rather than the field, so the debounce's removeCallbacksAndMessages
		// cannot cancel this restore of the normal icon.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// moves cursor to the end of typed string
				setSelection(getText().toString().length());
				showNormalState();
				hideKeyboard();
			}
		}, 1000);

	}

	/**
	 * Returns the cached "S19" flag, which is true once the confirm dialog has been accepted.
	 */
	private boolean shouldShowHint() {
		if (hintShown == null) {

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			SelectBox.hintShown = prefs.getBoolean("S19", false);
		}
		return SelectBox.hintShown;
	}

	private boolean isLimitedSearch() {
		if (autoCompleteLimited == null) {

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			SelectBox.autoCompleteLimited = prefs.getBoolean("S20", true);
		}
		return SelectBox.autoCompleteLimited;
	}

	/**
	 * Until "S19" is set, a confirm dialog comes first. Accepting persists the flag, updates the
	 * static cache so every instance skips it, and inserts. Cancelling only dismisses. The context
	 * is cast to MainActivity here.
	 */
	private void showHintThenAccept() {
		if (!shouldShowHint()) {
			ConfirmDialog cd = ConfirmDialog.newInstance(this.context.getString(R.string.confirm_msg),
					this.context
							.getString(R.string.select_box_notification),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) SelectBox.this.context)
									.hapticFeedback(((AlertDialog) dialog)
											.getButton(DialogInterface.BUTTON_POSITIVE));

							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(SelectBox.this.context);
							prefs.edit()
									.putBoolean("S19", true)
									.apply();

							SelectBox.hintShown = true;
							acceptSelection();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) SelectBox.this.context)
									.hapticFeedback(((AlertDialog) dialog)
											.getButton(DialogInterface.BUTTON_NEGATIVE));
							dialog.dismiss();
						}
					});

			cd.show(((MainActivity) this.context).getSupportFragmentManager(),
					SelectBox.class.getName());
		} else {
			acceptSelection();
		}

	}

	/**
	 * @return true, if item from the suggestions list was selected
	 */
	private boolean isCompleting() {
		return isPerformingCompletion();
	}

	/**
	 * Single-select has three cases: suffix rendering, reusing displayName (which ignores the
	 * argument), or plain text with null shown as empty. Multi-select ignores the argument and
	 * lists all names, for example "(2) Cash, Bank".
	 */
	private void setEntityTextInternally(String entityName) {
		if (!this.multiSelect) {
			if (this.extraText != null && !"".equals(this.extraText) && entityName != null && entityName.length() > 0 && !this.isFocused()) {
				this.displayName = entityName;
				String t = entityName + " (" + this.extraText + ")";
				Spannable spannable = new SpannableString(t);
				// For "Cash (USD)" (length 10) and extra "USD", the span starts at 10 - 2 - 3 = 5,
				// covering exactly "(USD)".
				spannable.setSpan(new ForegroundColorSpan(AppUtils.getThemeColor(this.context, R.attr.handySelectionExtraText)),
						t.length() - 2 - this.extraText.length(), t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(spannable);
			} else if (this.displayName != null) {
				setText(this.displayName);
			} else {
				this.displayName = null;
				setText(entityName == null ? "" : entityName);
			}
		} else {
			if (this.entityNames.size() > 0) {
				StringBuilder builder = new StringBuilder("(" + entityNames.size() + ") ");
				for (int i = 0; i < entityNames.size(); i++) {
					if (i > 0) {
						builder.append(", ");
					}
					builder.append(this.entityNames.get(i));
				}
				setText(builder.toString());
			} else {
				setText("");
			}
		}
	}

	/**
	 * The save icon on the left is what the touch listener maps to showHintThenAccept.
	 */
	private void showRequiredState() {
		loadIcons();
		setCompoundDrawables(saveIcon, null, selectionIcon, null);
	}

	private void showNormalState() {
		loadIcons();
		setCompoundDrawables(null, null, this.selectionIcon, null);
	}

	// -----------------------------------------------
	//        Public methods
	// -----------------------------------------------

	@Override
	public void onReset() {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

	/**
	 * Overridable hook, called by acceptSelection right after the new id is stored; empty by
	 * default.
	 */
	protected void onSelectionChanged() {
		return;
	}

	/**
	 * Overridable hook used by selectItem in single-select mode; the default stores only the id at
	 * index 0.
	 */
	protected void setEntityFromItem(EntityItem selectedEntityItem) {
		setEntityId(selectedEntityItem.id);
	}

	@Override
	public void onSelected(SelectionDialog dialog, Long entityId, String entityName, String extra) {
		this.suppressTextEvents = true;
        this.extraText = null;
		this.displayName = null;
		if (!this.multiSelect) {
			replaceFirstEntity(entityId, entityName);
			setEntityTextInternally(entityName);
			dialog.dismiss();
		} else {
			addEntityIfAbsent(entityId, entityName);
			setEntityTextInternally(entityName);
		}
		this.suppressTextEvents = false;

		setError(null);

		hideKeyboard();

		showNormalState();
		// moves cursor to the end of typed string
		setSelection(getText().length());
		if (this.callbackListener != null) {
			this.callbackListener.onEntityChosen(this, getSelectBoxId(), entityId, entityName, extra);
		}

	}

	/**
	 * Builds SQL over tableName aliased x, left-joined to itself as b through x."C19" = b.id, so
	 * b's "C8" becomes column "M22" and appears in parentheses. Rows whose "C24" is '1' are
	 * excluded. Blank input skips the query and empties the list.
	 */
	public void loadSuggestions(final CharSequence sequence) {
		ArrayList<EntityItem> suggestions = new ArrayList<EntityItem>();
		if (sequence.toString().trim().length() > 0) {
			String sql;
			int matchesFound = 0;
			String stringToSearch = sequence.toString();
			String marker = "'";
			String escapedString = sequence.toString();
			if (stringToSearch.contains(marker)) {
				// Single quotes are doubled because the typed text is pasted directly into the
				// LIKE literal.
				escapedString = escapedString.replaceAll(marker, marker + marker);
			}

			StringBuilder sqlBuilder = new StringBuilder("SELECT x.*");
			sqlBuilder.append(", b. ").append("C8").append(" AS ").append("M22");
			sqlBuilder.append(", CASE WHEN (x.").append("L47");
			sqlBuilder.append(" IS NULL OR x.").append("L47").append(" = '')");
			// When preference "I13" sorts by "M30", rows with null or empty "L47" get
			// Long.MAX_VALUE and sort after all others.
			sqlBuilder.append(" THEN ").append(Long.MAX_VALUE);
			sqlBuilder.append(" ELSE x.").append("L47").append(" END AS ").append("M30");
			sqlBuilder.append(" FROM ");
			sqlBuilder.append(this.tableName);
			sqlBuilder.append(" x");
			sqlBuilder.append(" LEFT JOIN ");
			sqlBuilder.append(this.tableName);
			sqlBuilder.append(" b ON x.").append("C19");
			sqlBuilder.append(" = b.").append("id");
			sqlBuilder.append(" WHERE");
			sqlBuilder.append(" (x.").append("C24").append(" != '1' OR x.").append("C24").append(" IS NULL) ");
			
            if (!isLimitedSearch()) {
				sqlBuilder.append(" AND UPPER(x.").append("C8").append(") LIKE '%");
				sqlBuilder.append(escapedString.toUpperCase()).append("%' ");
			}
			String localePart = this.buildFilterClause();
			sqlBuilder.append(localePart);
			sqlBuilder.append(" ORDER BY ");
			SharedPreferences prefs = PinLockActivity.getDefaultPrefs();
			if (prefs.getBoolean("I13", false)) {
				sqlBuilder.append("M30").append(", x.");
			} else {
				sqlBuilder.append(" x.");
			}
			sqlBuilder.append("C8");
			if (!isLimitedSearch()) {
				sqlBuilder.append(" LIMIT ").append("10");
			}
			sql = sqlBuilder.toString();
			Cursor cr = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql,
					new String[]{});
			if (cr != null) {
				if (cr.getCount() > 0) {
					if (isLimitedSearch()) {
						// In limited mode the SQL has no LIKE or LIMIT; FilteredCursor matches the
						// typed text against column "C8", and the loop stops at 10 matches.
						FilteredCursor filteredCursor = new FilteredCursor(cr, sequence.toString(), cr.getColumnIndex("C8"));
						while (filteredCursor.moveToNext()) {
							// A key is built only for table "T2"; it becomes the item's extra and
							// later the listener's last argument.
							String key = "T2".equals(this.tableName) ? AccountListFragment.buildCurrencyKey(cr) : null;
							String comment = filteredCursor.getString(cr.getColumnIndex("M22"));
							String name = filteredCursor.getString(cr.getColumnIndex("C8"));
							suggestions.add(new EntityItem(filteredCursor.getLong(cr.getColumnIndex("id")),
									name + (comment == null ? "" : " (" + comment + ")"), key, comment == null ? null : name));
							if (++matchesFound == 10) {
								// display no more than 10 entries
								break;
							}
						}
					} else {
						while (cr.moveToNext()) {
							suggestions.add(new EntityItem(cr.getLong(cr.getColumnIndex("id")),
									cr.getString(cr.getColumnIndex("C8"))));
						}
					}
				}
				cr.close();
			}
			// Subclasses receive the quote-escaped text, not the raw sequence.
			onSuggestionsLoaded(escapedString, suggestions);
			if (!this.multiSelect) {
				updateIcons(suggestions);
			}
		} else {
			if (!this.multiSelect) {
				showNormalState();
			}
		}
		// The adapter is replaced on every call, including blank input, so stale suggestions never
		// remain.
		resetAdapter(suggestions);

		if (suggestions.size() == 0) {
			dismissDropDown();
		} else {
			showDropDown();
		}
	}

	protected void onSuggestionsLoaded(String escapedString, ArrayList<EntityItem> suggestions) {
	}

	/**
	 * Ignores a null id or an empty name. extraText is kept, so an unfocused box shows the suffix
	 * again.
	 */
	public void restoreEntity(Long entityId, String entityName) {
		if (entityId == null || entityName == null || "".equals(entityName)) {
			return;
		}
		this.suppressTextEvents = true;
		replaceFirstEntity(entityId, entityName);
		setEntityTextInternally(entityName);
		this.suppressTextEvents = false;
	}

	/**
	 * Assumes ids and names have equal length; mismatched arrays leave the lists unequal.
	 */
	public void restoreEntities(long[] ids, String[] names) {
		this.suppressTextEvents = true;
		this.entityIds.clear();
		this.entityNames.clear();
		for (long id : ids) {
			this.entityIds.add(id);
		}
		Collections.addAll(this.entityNames, names);
		setEntityTextInternally(null);
		this.suppressTextEvents = false;
	}

	/**
	 * Unlike restoreEntity, accepts nulls and updates only the id list; the name goes only into
	 * the text.
	 */
	public void setEntity(Long entityId, String entityName) {
		this.suppressTextEvents = true;
		setEntityId(entityId);
		setEntityTextInternally(entityName);
		this.suppressTextEvents = false;
	}

	public void clearEntity() {
		this.suppressTextEvents = true;
		entityIds.clear();
		entityNames.clear();
		this.extraText = null;
		this.displayName = null;
		setEntityTextInternally("");
		showNormalState();
		setError(null);
		this.suppressTextEvents = false;
	}

	/**
	 * Disables the view and replaces the right icon with an empty drawable, which also makes
	 * touches there miss an icon.
	 */
	public void disable() {
		setEnabled(false);
		loadIcons();
		Drawable emptyDrawable = AppUtils.getDrawable(R.drawable.empty_drawable);
		setCompoundDrawables(null, null, emptyDrawable, null);

	}

	/**
	 * True when the trimmed text is non-empty but no id is stored, for example after typing " x "
	 * without choosing.
	 */
	public boolean hasUnmatchedText() {
		return getEntityId() == null && getText().toString().trim().length() > 0;
	}

	public boolean hasValidEntity() {
		return getEntityId() != null && getText().toString().trim().length() > 0;
	}

	/**
	 * Only checks the id; the text is not examined.
	 */
	public boolean validateRequired() {
		if (getEntityId() == null) {
			showRequiredError();
			shake();
			return false;
		}
		return true;
	}

	public Long getEntityId() {
		if (entityIds.size() > 0) {
			return entityIds.get(0);
		}
		return null;
	}

    /**
     * Returns 0 both for an empty list and for a null at index 0, which the text watcher stores on
     * every edit.
     */
    public Long getEntityIdOrZero() {
        if (entityIds.size() > 0) {
            return entityIds.get(0) == null ? 0 : entityIds.get(0);
        }
        return 0L;
    }

	/**
	 * Returns the live list, so changes made by callers alter the box's selection.
	 */
	public ArrayList<Long> getEntityIds() {
		return this.entityIds;
	}

	/**
	 * Each stored id must be non-null, since unboxing null throws NullPointerException;
	 * single-select typing stores null at index 0.
	 */
	public long[] getEntityIdsArray() {
		long[] arr = new long[this.entityIds.size()];
		for (int i = 0; i < this.entityIds.size(); i++) {
			arr[i] = this.entityIds.get(i);
		}
		return arr;
	}

	/**
	 * Prefers displayName so a shown extra suffix is never part of the name.
	 */
	public String getEntityName() {
		return displayName == null ? getText().toString() : displayName;
	}

	public ArrayList<String> getEntityNames() {
		return this.entityNames;
	}

	public String[] getEntityNamesArray() {
		String[] arr = new String[this.entityNames.size()];
		for (int i = 0; i < this.entityNames.size(); i++) {
			arr[i] = this.entityNames.get(i);
		}
		return arr;
	}

	public int getSelectBoxId() {
		return getId();
	}

    /**
     * Returns an SQL fragment starting with " AND", or an empty string. The parent box takes
     * priority, then exchangeFilter, then sortByTypeFilter. In every clause, rows with null or
     * empty "L20" also pass.
     */
    public String buildFilterClause() {

        String localePart = "";

        if (this.parentViewId > 0) {//dependent box - get parent box
            // Searches four ancestors up for the parent box and reads its key; an incoming
            // direction allows income categories, otherwise expense ones.
            View parentView = ((View) getParent().getParent().getParent().getParent()).findViewById(this.parentViewId);
            if (parentView != null) {
               String categoryType = ((SpinnerBox) parentView).getEntityKey();
               if (categoryType != null && !"".equals(categoryType)) {
                    String altTransType = TransactionDirection.isIncoming(categoryType) ?
                            CategoryType.INCOME.getCode() : CategoryType.EXPENSE.getCode();

                   // condition to show common and expense categories only for expenses,
                   // common and income categories only for income transactions

                    localePart = " AND ((x." + "L20" + " = '" + CategoryType.COMMON.getCode() + "') OR "
                            + "(x." + "L20" + " = '" + altTransType + "') OR "
                            + "(x." + "L20" + " IS NULL) OR "
                            + "(x." + "L20" + " = '') "
                            + ") ";
                }
            }
        } else if (this.exchangeFilter) {

            localePart = " AND ((x." + "L20" + " = '" + CategoryType.COMMON.getCode() + "') OR "
                    + "(x." + "L20" + " = '" + CategoryType.EXCHANGE.getCode() + "') OR "
                    + "(x." + "L20" + " IS NULL) OR "
                    + "(x." + "L20" + " = '') "
                    + ") ";
        }
        else if (this.sortByTypeFilter) {

            localePart = " AND ((x." + "L20" + " = '" + CategoryType.COMMON.getCode() + "') OR "
                    + "(x." + "L20" + " = '" + CategoryType.TRANSFER.getCode() + "') OR "
                    + "(x." + "L20" + " IS NULL) OR "
                    + "(x." + "L20" + " = '') "
                    + ") ";
        }
        return localePart;
    }

    /**
     * In limited-search mode, gaining focus reopens the dropdown for unmatched text and clamps the
     * cursor. Otherwise the text is rewritten, adding or dropping the suffix because isFocused
     * already reflects the new state, and focus loss validates the text.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!this.multiSelect) {
			if (this.limitedSearch) {
				if (focused && hasUnmatchedText() && this.adapter.getItems().size() > 0) {
					showDropDown();
				}
				if (focused) {
					setSelection(Math.min(getEntityName().length(), getText().length()));
				}
			} else {
				this.suppressTextEvents = true;
				setEntityTextInternally(getEntityName());
				this.suppressTextEvents = false;
				if (!focused && this.validateOnFocusLoss) {
					if (hasUnmatchedText()) /* not blank, but no id */ {
						showRequiredError();
						showRequiredState();
						shake();
					} else {
						setError(null);
						showNormalState();
					}
				}
			}
		}
		// Fires in every mode, after any validation above.
		if (!focused && this.focusLostListener != null) {
			this.focusLostListener.onFocusLost(getId(), getText().toString().trim());
		}
    }

    /**
     * The superclass may restore the saved text, so events are suppressed to keep the watcher from
     * clearing the id. The id is set afterwards; 0 means none, because null is written as 0.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelableState) {
        if (!(parcelableState instanceof SavedState)) {
            super.onRestoreInstanceState(parcelableState);
            return;
        }

        final SavedState ss = (SavedState) parcelableState;        
		this.suppressTextEvents = true;
 		try {
            super.onRestoreInstanceState(ss.getSuperState());
    		if (ss.entityId != null && ss.entityId > 0) {
    			setEntityId(ss.entityId);
    		}
 		} finally {
 			this.suppressTextEvents = false;
 		}
     }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.entityId = getEntityId();
        ss.extraText = this.extraText;
        return ss;
    }

    /**
     * Always filters with an empty constraint. EntityFilter ignores the constraint and returns the
     * current list, so the dropdown shows exactly what loadSuggestions stored.
     */
    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
       super.performFiltering("", 0);
    }
    
    public void setCallbackListener(EntityChosenListener callbackListener) {
	   this.callbackListener = callbackListener;
    }

    public void setEntityId(Long entityId) {
		if (this.entityIds.size() > 0) {
			this.entityIds.set(0, entityId);
		} else {
			this.entityIds.add(entityId);
		}    
	}

	/**
	 * Re-renders with the new suffix, reusing displayName when the text already carries an old
	 * suffix.
	 */
	public void setExtraTextAndRedraw(String extraText) {
		this.extraText = extraText;
		this.suppressTextEvents = true;
		setEntityTextInternally(this.displayName == null ? getEntityName() : this.displayName);
		this.suppressTextEvents = false;
	}

	public void setFocusLostListener(FocusLostListener focusLostListener) {
		this.focusLostListener = focusLostListener;
	}

	public void setSaveListener(SaveListener saveListener) {
		this.saveListener = saveListener;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setTextChangeListener(TextChangeListener textChangeListener) {
		this.textChangeListener = textChangeListener;
	}

	/**
	 * Ignores null or empty text and leaves the stored id unchanged.
	 */
	public void setTextSilently(String entityName) {
		if (entityName == null || "".equals(entityName)) {
			return;
		}
		this.suppressTextEvents = true;
		setText(entityName);
		this.suppressTextEvents = false;
	}

	/**
	 * An inner, non-static class, so instances need a SelectBox. toString returns name, which is
	 * the text the list shows; style 1 selects the accent colour.
	 */
	public class EntityItem {

		public final Long id;

		public final String name;

		public final int style;

		public final String displayText;

		public final String extra;

		public EntityItem(Long id, String name) {
			this(id, name, 0);
		}

		public EntityItem(Long id, String name, int style) {
			this(id, name, style, null, null);
		}

		public EntityItem(Long id, String name, int style, String extra, String displayText) {
			this.id = id;
			this.name = name;
			this.style = style;
			this.extra = extra;
            this.displayText = displayText;
        }

		public EntityItem(Long id, String name, String extra, String displayText) {
			this (id, name, 0, extra, displayText);
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	public static class EntityAdapter extends ArrayAdapter {

		private ArrayList<EntityItem> items = new ArrayList<EntityItem>();

		private final Context context;

		private final int accentColor;

		private final int tintColor;

		public EntityAdapter(Context context, ArrayList<EntityItem> items, int accentColor, int tintColor) {
			// The base ArrayAdapter and this adapter share the same list object.
			super(context, android.R.layout.simple_dropdown_item_1line, items);
			this.items = items;
			this.context = context;
			this.accentColor = accentColor;
			this.tintColor = tintColor;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		public EntityItem getItemAt(int position) {
			return this.items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public Filter getFilter() {
			// A new filter is made per call; it keeps no state beyond the adapter's list.
			return new EntityFilter();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			EntityItem entityItem = this.items.get(position);
			TextView textView = (TextView) row.findViewById(android.R.id.text1);
			// Style 1 gets the accent colour; any other value gets the tint colour.
			if (entityItem.style == 1) {
				textView.setTextColor(this.accentColor);
			} else {
				textView.setTextColor(this.tintColor);
			}

			return row;
		}

		private class EntityFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				results.values = EntityAdapter.this.items;
				results.count = EntityAdapter.this.items.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				EntityAdapter.this.notifyDataSetChanged();
			}

		}

		/**
		 * Replaces a null list with an empty one so callers can index it safely.
		 */
		public ArrayList<EntityItem> getItems() {
			if (this.items == null) {
				this.items = new ArrayList<EntityItem>();
			}
			return this.items;
		}

	}

	public class SelectBoxTextWatcher implements TextWatcher {

		/**
		 * Length before the current edit, recorded in beforeTextChanged.
		 */
		private int lastLength;

		@Override
		public void afterTextChanged(final Editable s) {
	        if (SelectBox.this.textChangeListener != null) {
	            // The listener runs only when the length changes, so replacing "abc" with "abd" by
	            // one keystroke does not notify it.
	            if (s.toString().length() != this.lastLength) {
	                SelectBox.this.textChangeListener.onTextChange(getMe(), getText().toString());
	            }
            }
        }

		@Override
		public void beforeTextChanged(final CharSequence s, final int arg1,
				final int arg2, final int arg3) {
			this.lastLength = s.length();
		}

		@Override
		public void onTextChanged(final CharSequence sequence, final int start,
				final int before, final int count) {
			// Internal text changes only empty the adapter, so no stale dropdown opens.
			if (SelectBox.this.suppressTextEvents) {
				resetAdapter(new ArrayList<EntityItem>());
				return;
			}

			// Any user edit drops the single-select id, so hasUnmatchedText stays true until a new
			// choice.
			if (!SelectBox.this.multiSelect) { // separate entityId and text
				SelectBox.this.setEntityId(null);
				SelectBox.this.displayName = null;
			}

			// Skipped while the list writes a chosen item, since selectItem handles that.
			// Otherwise only the last text typed within 350 ms is queried.
			if (!isCompleting()) {
				SelectBox.this.handler.removeCallbacksAndMessages(null);
				SelectBox.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadSuggestions(sequence);
					}
				}, 350);
			}
		}
	}
	
	public interface EntityChosenListener {
		
		/**
		 * key gets the item's extra, which is null for long-press clears and inserted records.
		 */
		public void onEntityChosen(SelectBox sender, long senderId, Long entityId, String entityName, String key);
	}

	public interface FocusLostListener {

		public void onFocusLost(long senderId, String entityName);
	}

	public interface SaveListener {

		public void onSave(long senderId, Long entityId, String entityName);
	}

	public interface TextChangeListener {

		public void onTextChange(SelectBox sender, String text);
	}

	/**
	 * Fields are written as a long then a string, and the Parcel constructor must read them in
	 * that order.
	 */
	private static class SavedState extends BaseSavedState {
		
		private Long entityId;
		
		private String extraText;
						
        public SavedState(Parcelable source) {
			super(source);
		}
		
		public SavedState(Parcel p) {
			super(p);
			if (p != null) {
				entityId = p.readLong();
				extraText = p.readString();
			}
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			if (out != null) {
				// Null id becomes 0 and null extraText becomes "", so restored values are never
				// null.
				out.writeLong(entityId == null ? 0 : entityId);
				out.writeString(extraText == null ? "" : extraText);
			}
		}
	    
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel source) {
	            return new SavedState(source);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };

    }

}
