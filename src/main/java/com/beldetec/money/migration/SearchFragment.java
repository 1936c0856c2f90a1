/*
 * Runs a free-text or amount search over the app's SQLite tables and shows the hits as a tree of
 * expandable rows inside the result_content layout. performSearch passes the trimmed text to
 * addFilterRows. That method either builds UPPER/LIKE conditions or, for text starting with =, >
 * or <, hands over to addAmountRows, and both emit one count row per table through addCountRow.
 * Every expandable row keeps its state in a tag string whose fields are joined by ":-;-;";
 * toggleGroup splits that tag on tap and chooses to list records (loadSearchRows), year or month
 * breakdowns, or counts of tables that point at one record (addTypeRows). Conditions are written
 * once with the TyTuTe and CyCuCe placeholders and rewritten per table into an alias and a column
 * before buildCountQuery or loadSearchRows wraps them in SQL. Long presses leave the tree: record
 * rows open the matching editor, and year or month rows open JournalListFragment limited to that
 * period.
 */
package com.beldetec.money.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import com.beldetec.money.category.CategoryEditor;
import com.beldetec.money.currency.CurrencyEditor;
import com.beldetec.money.catalog.family.FamilyEditFragment;
import com.beldetec.money.catalog.goods.GoodsEditFragment;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.catalog.project.ProjectFormFragment;
import com.beldetec.money.catalog.quote.QuoteFormFragment;
import com.beldetec.money.catalog.sms.SmsTemplateFragment;
import com.beldetec.money.tasktype.TaskTypeEditFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.budget.document.BudgetDocumentFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Search screen fragment; its own onClick has an empty body, so every tap in the result tree is
 * handled by the anonymous listeners attached while rows are built.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Created in onCreateView and read by loadSearchRows for record, year and month headers, so no
	 * search may run before the view has been created.
	 */
	protected SimpleDateFormat dateTimeFormat, yearFormat, monthYearFormat;
	/**
	 * Hex colour strings filled lazily from the theme by isTrashLearned, getTransferColor and
	 * getIncomeColor; null means the theme has not been read yet.
	 */
	private String expenseColor = null, transferColor = null, incomeColor = null;

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/**
	 * When the navigation drawer is open it returns before touching the menu; otherwise it removes
	 * every item before calling super, so this screen contributes no option items of its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getMainActivity().isDrawerOpen())
			return;
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the screen, builds the date formatters and wires the search box; the formatters
		// are created here and not lazily because loadSearchRows uses them without null checks.
		View v = inflater.inflate(R.layout.fragment_search, container, false);

		// The date-time pattern comes from the default preference S12 and falls back to dd/MM/yyyy
		// HH:mm when that key is not set.
		String dateTimeFormats = BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
		dateTimeFormat = new SimpleDateFormat(dateTimeFormats, AppUtils.getCurrentLocale());
		yearFormat = new SimpleDateFormat("yyyy", AppUtils.getCurrentLocale());
		// LLL gives the stand-alone abbreviated month name in the current locale; it is used only
		// for month-level group headers.
		monthYearFormat = new SimpleDateFormat("LLL yyyy", AppUtils.getCurrentLocale());

		final CommentBox commentBox = (CommentBox) v.findViewById(R.id.search_request);
		// Turns the right-hand compound drawable of the search box into a search button, while
		// touches anywhere else reach the text box as usual.
		commentBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only down and up events are looked at; returning false for moves and other
				// actions leaves them to the text box's own handling.
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}

				// getCompoundDrawables returns left, top, right and bottom in that order, so index
				// 2 is the right one; with no right drawable the whole box behaves as plain text
				// input.
				Drawable rightDrawable = ((CommentBox) v).getCompoundDrawables()[2];
				if (rightDrawable == null) {
					return false;
				}
				// The icon area starts at width minus right padding minus drawable width. With
				// width 600, padding 16 and a 48-wide icon, touches with x below 536 go to the
				// text and touches at 536 or more count as the button.
				if (event.getX() < (v.getWidth() - v.getPaddingRight() - rightDrawable.getBounds().width())) {
					return false;
				}

				// The down event is also consumed (true below) so that the up event of the same
				// gesture is delivered here; the search itself runs only on release, after haptic
				// feedback and hiding the keyboard.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getMainActivity().hapticFeedback(v);
					hideKeyboard();
					performSearch();
				}

				return true;
			}

		});
		// The keyboard's Done action runs the same search as the icon; the box's drop-down list is
		// dismissed first so it does not cover the new results.
		commentBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					commentBox.dismissDropDown();
					performSearch();
					return true; // consume.
				}
				return false;
			}
		});
		// A long press opens a popup whose three items each append " > ", " < " or " = " to the
		// current text. When the box was empty, the trimmed text then begins with that operator,
		// which is what sends addFilterRows down the amount path.
		commentBox.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				getMainActivity().hapticFeedback(v);

				PopupMenu popup = new PopupMenu(getContext(), v);

				popup.getMenu().add(0, R.id.popup_search_greater, 0, getString(R.string.popup_search_greater));
				popup.getMenu().add(0, R.id.popup_search_lower, 0, getString(R.string.popup_search_lower));
				popup.getMenu().add(0, R.id.popup_search_equals, 0, getString(R.string.popup_search_equals));

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						getMainActivity().hapticFeedback(v);
						EditText editor = (EditText) v;
						if (item.getItemId() == R.id.popup_search_greater) {
							editor.setText(editor.getText().toString() + " > ");
						} else if (item.getItemId() == R.id.popup_search_lower) {
							editor.setText(editor.getText().toString() + " < ");
						} else if (item.getItemId() == R.id.popup_search_equals) {
							editor.setText(editor.getText().toString() + " = ");
						}
						// Moves the cursor after the inserted operator so typing continues from
						// the end, then the keyboard is toggled back for that input.
						editor.setSelection(editor.getText().length());
						toggleKeyboard();
						return true;
					}
				});

				popup.show();

				return true;
			}
		});

		// getArguments() must not be null here. Key B55 carries a preset search text: when
		// present, it is shown and searched automatically 499 ms later; when absent, the box gets
		// focus and the keyboard after the same delay. Both runnables are posted through a Handler
		// made on the thread running onCreateView, so they run on that thread after the view has
		// been returned.
		if (getArguments().getString("B55") != null) {
			commentBox.setText(getArguments().getString("B55"));
			// Puts the cursor after the preset text so further typing extends it.
			commentBox.setSelection(commentBox.getText().length());
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideKeyboard();
					performSearch();
				}
			}, 499);
		} else {
			// Focusability is set to true before requestFocus because a view that is not focusable
			// cannot take focus.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					commentBox.setFocusable(true);
					commentBox.setFocusableInTouchMode(true);
					commentBox.requestFocus();
					toggleKeyboard();
				}
			}, 499);
		}

		return v;
	}

	/**
	 * Reads the box text, removes every row of the previous result and builds new rows only when
	 * the activity reports access granted; otherwise it asks the activity for access and leaves
	 * the result area empty.
	 */
	private void performSearch() {
		// Requires getView() to be non-null, so performSearch can only run while the fragment's
		// view exists, including when it is called from the delayed runnables.
		String request = ((CommentBox) getView().findViewById(R.id.search_request)).getTextValue();
		LinearLayout resultBox = (LinearLayout) getView().findViewById(R.id.result_content);
		resultBox.removeAllViews();

		if (getMainActivity().isAccessGranted()) {
			addFilterRows(request.trim(), resultBox);
		} else {
			getMainActivity().requestAccess();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the placeholder row shown when a level has nothing to show. It reuses the search_row
	 * layout with the no_data_found title and an empty count, and makes the collapse icon
	 * invisible so the row keeps the same width. It gets no tag and no listeners, so tapping it
	 * does nothing.
	 */
	private View createNoDataRow() {
		LayoutInflater inflater = getLayoutInflater(null);
		final View row = inflater.inflate(R.layout.search_row, null);

		TextView headerText = (TextView) row.findViewById(R.id.title);
		headerText.setText(R.string.no_data_found);

		TextView countText = (TextView) row.findViewById(R.id.qty);
		countText.setText("");

		ImageView collapseImage = (ImageView) row.findViewById(R.id.collapse);
		collapseImage.setVisibility(View.INVISIBLE);

		return row;
	}

	/**
	 * Appends one cursor column to a header, putting ". " between parts. For example, prefix
	 * "Food" with a column value "Lunch" gives "Food. Lunch", and an empty prefix gives just
	 * "Lunch". If the column is absent from the query (index -1), null or empty, the prefix is
	 * returned unchanged, which lets loadSearchRows ask for columns that only some tables have.
	 */
	private String appendColumnText(final Cursor cursor, String prefix, String columnName) {
		String result = prefix;
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			String columnValue = cursor.getString(columnIndex);
			if (columnValue != null && !"".equals(columnValue)) {
				if (!"".equals(result)) {
					result += ". ";
				}
				result += cursor.getString(columnIndex);
			}
		}
		return result;
	}

	/**
	 * Rewrites an amount condition from addAmountRows for each document table by putting a table
	 * alias in place of TyTuTe (x for the main table, y for the joined detail table) and an amount
	 * column in place of CyCuCe. OR branches make a row match when any of the listed columns fits.
	 * Any table not listed throws a RuntimeException, so addAmountRows may pass only these five.
	 * replaceAll treats its second argument as a replacement pattern, so the substituted names
	 * must not contain $ or backslash.
	 */
	private String buildTypeCondition(String table, String condition) {
		if ("T14".equals(table)) {
			// For T14 the same comparison is applied to x.L10 and to y.L10 and the two are joined
			// with OR. The y alias exists only because buildCountQuery and loadSearchRows join T36
			// as y for T14.
			return condition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L10") + " OR " + condition.replaceAll("TyTuTe", "y").replaceAll("CyCuCe", "L10");
		} else if ("T18".equals(table)) {
			return condition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L10");
		} else if ("T19".equals(table)) {
			// T19 is compared on two of its own columns, L10 and L19, so a row matches when either
			// amount fits.
			return condition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L10") + " OR " +
					condition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L19");
		} else if ("T9".equals(table)) {
			return condition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L10") + " OR " +
					condition.replaceAll("TyTuTe", "y").replaceAll("CyCuCe", "L10");
		} else if ("T10".equals(table)) {
			// T10 is compared only on the joined T11 row's C21 column, through the y alias that
			// both query builders create for T10.
			return condition.replaceAll("TyTuTe", "y").replaceAll("CyCuCe", "C21");
		} else {
			throw new RuntimeException("NO QUERY FOR " + table);
		}
	}

	/**
	 * Text-search counterpart of buildTypeCondition: it takes the LIKE condition from
	 * buildLikeConditions and applies it to each searched column of the table, joining the copies
	 * with OR. For T4, "UPPER(TyTuTe.CyCuCe) LIKE '%RENT%' " becomes "UPPER(x.C8) LIKE '%RENT%'
	 * OR UPPER(x.C2) LIKE '%RENT%' ". A multi-word condition arrives in parentheses, so its AND
	 * terms stay bound inside each copy. Tables not listed throw.
	 */
	private String buildRelatedCondition(String table, String request, String baseCondition) {
		if ("T4".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C2");
		} else if ("T6".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8");
		} else if ("T24".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T7".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8");
		} else if ("T2".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T1".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8");
		} else if ("T32".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8");
		} else if ("T8".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T33".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L75");
		} else if ("T29".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T14".equals(table)) {
			// For T14 and T9 the second copy uses y, the joined detail table, so a document also
			// matches when one of its detail rows has the words in L23.
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23") +
					" OR " + baseCondition.replaceAll("TyTuTe", "y").replaceAll("CyCuCe", "L23");
		} else if ("T18".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T19".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T15".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T9".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23") +
					" OR " + baseCondition.replaceAll("TyTuTe", "y").replaceAll("CyCuCe", "L23");
		} else if ("T17".equals(table)) {
			// T17 is matched on L30 and L23 of the main row only; buildCountQuery adds no detail
			// join for T17, so only x columns may be used here.
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L30") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T10".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else if ("T12".equals(table)) {
			return baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "C8") +
					" OR " + baseCondition.replaceAll("TyTuTe", "x").replaceAll("CyCuCe", "L23");
		} else {
			throw new RuntimeException("NO QUERY FOR " + table);
		}
	}

	/**
	 * Builds and runs the query for one expanded level and adds a row per result to group.
	 * expandedGrouping selects the mode: 0 and 3 list records, 1 counts records per year, and 2
	 * counts records per month. collapsed decides whether the new rows get an expand control, and
	 * originalRequest is copied into year and month tags so that the next level can re-apply the
	 * unrestricted condition.
	 */
	private void loadSearchRows(final ViewGroup group, final String table, final String request,
	                            final boolean collapsed, final int expandedGrouping, String originalRequest) {
		StringBuilder query = new StringBuilder("SELECT DISTINCT ");
		// Year mode: C96 holds milliseconds, so it is divided by 1000 for 'unixepoch', turned into
		// a local date and cut to the start of the year. strftime('%s') reads that date string as
		// UTC midnight, and multiplying by 1000 returns milliseconds. COUNT(DISTINCT x.id) counts
		// each record once even when the y join repeats it.
		if (expandedGrouping == 1) {
			query.append(" strftime('%s', date(x.").append("C96").append("/1000, 'unixepoch', 'localtime',").append("'start of year'").append(")) * 1000 AS ").append("M31").append(", COUNT(DISTINCT x.id) AS ").append("C22");
		} else if (expandedGrouping == 2) {
			// Month mode selects both the year start M31 and the month start M32 but groups by M32
			// only. This is enough because the condition built in toggleGroup's E branch already
			// limits rows to one year.
			query.append(" strftime('%s', date(x.").append("C96").append("/1000, 'unixepoch', 'localtime',").append("'start of year'").append(")) * 1000 AS ").append("M31").append(", strftime('%s', date(x.").append("C96").append("/1000, 'unixepoch', 'localtime',").append("'start of month'").append(")) * 1000 AS ").append("M32").append(", COUNT(DISTINCT x.id) AS ").append("C22");
		} else {
			// Record mode selects all main-table columns plus the name aliases C76, C47, C27 and
			// C45 for tables that also get the matching joins below. Tables without these joins
			// simply lack the aliases, and the header builder skips them because getColumnIndex
			// returns -1.
			query.append(" x.* ");
			if ("T14".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendCategoryName(query);
				appendProjectName(query);
			} else if ("T9".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendCategoryName(query);
				appendProjectName(query);
			} else if ("T18".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendCategoryName(query);
				appendProjectName(query);
			} else if ("T19".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendCategoryName(query);
				appendProjectName(query);
			} else if ("T15".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendProjectName(query);
			} else if ("T10".equals(table)) {
				appendAccountName(query);
				appendCurrencyName(query);
				appendProjectName(query);
			}
		}
		// The FROM part must create every alias used above: each appendXName refers to cat, cur,
		// acc or prj, which only the joinX helpers create. That is why T10 and T15 skip both the
		// category name and the category join.
		query.append(" FROM ");
		query.append(table).append(" x ");

		if ("T14".equals(table)) {
			// The detail table is joined as y so that conditions mentioning y.* work. The join
			// yields one row per detail line, which is why the select is DISTINCT and the counts
			// use DISTINCT x.id.
			query.append(" LEFT JOIN ").append("T36").append(" y ON y.").append("C1").append(" = x.").append("id");

			joinCurrency(query);
			joinCategory(query);
			joinAccount(query);
			joinProject(query);
		} else if ("T9".equals(table)) {
			query.append(" LEFT JOIN ").append("T37").append(" y ON y.").append("C1").append(" = x.").append("id");

			joinCurrency(query);
			joinCategory(query);
			joinAccount(query);
			joinProject(query);
		} else if ("T10".equals(table)) {
			query.append(" LEFT JOIN ").append("T11").append(" y ON y.").append("C1").append(" = x.").append("id");

			joinCurrency(query);
			joinAccount(query);
			joinProject(query);
		} else if ("T15".equals(table)) {
			query.append(" LEFT JOIN ").append("T16").append(" y ON y.").append("C1").append(" = x.").append("id");

			joinCurrency(query);
			joinAccount(query);
			joinProject(query);
		} else if ("T18".equals(table)) {
			joinCurrency(query);
			joinAccount(query);
			joinCategory(query);
			joinProject(query);
		} else if ("T19".equals(table)) {
			joinCurrency(query);
			joinCategory(query);
			joinAccount(query);
			joinProject(query);
		} else if ("T15".equals(table)) {
			joinCurrency(query);
			joinAccount(query);
			joinProject(query);
		}

		// The request is appended as it is after WHERE, so it must be a complete SQL boolean
		// expression with its placeholders already replaced.
		query.append(" WHERE ");
		query.append(request);

		if (expandedGrouping == 1) {
			query.append(" GROUP BY ").append("M31");
		} else if (expandedGrouping == 2) {
			query.append(" GROUP BY ").append("M32");
		}

		// idPrefix becomes the first tag field of every row made here and chooses the branch
		// toggleGroup takes next. B rows are records, which expand through addTypeRows into the
		// tables that point at them. E rows are years that expand into months, and F rows are
		// months that expand into records.
		String idPrefix = "B";
		if (expandedGrouping == 1) {
			idPrefix = "E";
		} else if (expandedGrouping == 2) {
			idPrefix = "F";
		}

		SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
		// No bind arguments are used; every value is already written into the query text.
		final Cursor cursor = db.rawQuery(query.toString(), new String[]{});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					LayoutInflater inflater = getLayoutInflater(null);
					final View row = inflater.inflate(R.layout.search_row, null);
					TextView headerText;
					headerText = (TextView) row.findViewById(R.id.title);
					// The header starts from the record's C8 column when the query returns one,
					// and the mode-specific parts below are appended after it with ". ".
					String header = "";
					header = appendColumnText(cursor, header, "C8");
					TextView countText = (TextView) row.findViewById(R.id.qty);
					if (expandedGrouping == 1) {
						int columnIndex = cursor.getColumnIndex("M31");
						if (columnIndex >= 0) {
							if (!"".equals(header)) {
								header += ". ";
							}
							// Year rows show the formatted M31 year followed by " ...  ", and the
							// qty field shows that year's count from C22.
							header += yearFormat.format(new Date(cursor.getLong(columnIndex)));
							header += " ...  ";
						}
						countText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("C22"))));
					} else if (expandedGrouping == 2) {
						int columnIndex = cursor.getColumnIndex("M32");
						if (columnIndex >= 0) {
							if (!"".equals(header)) {
								header += ". ";
							}
							// Month rows use M32 formatted as month and year, with the month's
							// count in qty.
							header += monthYearFormat.format(new Date(cursor.getLong(columnIndex)));
							header += " ...  ";
						}
						countText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("C22"))));
					} else if (expandedGrouping == 0 || expandedGrouping == 3) {
						// Record rows hide the count and build the header from the date C96, L30,
						// the amount, the project, account and category names, and L23, in that
						// order. Each part is separated by ". " and skipped when empty.
						countText.setVisibility(View.GONE);
						int columnIndex = cursor.getColumnIndex("C96");
						if (columnIndex >= 0) {
							if (!"".equals(header)) {
								header += ". ";
							}
							Date orderDate = new Date(cursor.getLong(columnIndex));
							header += dateTimeFormat.format(orderDate);
						}

						header = appendColumnText(cursor, header, "L30");

						columnIndex = cursor.getColumnIndex("L10");
						if (columnIndex >= 0) {
							// An amount equal to zero is left out of the header, so a record with
							// no amount does not show "0".
							BigDecimal sum = MoneyFormat.parseAmountOrZero(cursor.getString(columnIndex));
							if (BigDecimal.ZERO.compareTo(sum) != 0) {
								if (!"".equals(header)) {
									header += ". ";
								}
								String sumStr = MoneyFormat.formatMoneyAmount(sum);
								// When the joined currency name C47 is present and non-empty, it
								// follows the formatted amount after a space.
								columnIndex = cursor.getColumnIndex("C47");
								if (columnIndex >= 0) {
									String sumCur = cursor.getString(columnIndex);
									if (sumCur != null && !"".equals(sumCur)) {
										sumStr += " ";
										sumStr += cursor.getString(columnIndex);
									}
								}

								// The amount colour depends on the table. T18 and T19 use the
								// transfer colour and T10 the expense colour. T9 and T14 use the
								// income colour when TransactionDirection.isIncoming accepts C74
								// and the expense colour otherwise, or no colour when C74 is
								// absent. Other tables show plain text.
								if ("T18".equals(table)) {
									header += AppUtils.colorizeHtml(getTransferColor(), sumStr);
								} else if ("T19".equals(table)) {
									header += AppUtils.colorizeHtml(getTransferColor(), sumStr);
								} else if ("T10".equals(table)) {
									header += AppUtils.colorizeHtml(isTrashLearned(), sumStr);
								} else if ("T9".equals(table) || "T14".equals(table)) {
									columnIndex = cursor.getColumnIndex("C74");
									if (columnIndex >= 0) {
										String type = cursor.getString(columnIndex);
										if (TransactionDirection.isIncoming(type)) {
											header += AppUtils.colorizeHtml(getIncomeColor(), sumStr);
										} else {
											header += AppUtils.colorizeHtml(isTrashLearned(), sumStr);
										}
									} else {
										header += sumStr;
									}
								} else {
									header += sumStr;
								}
							}
						}

						// Project, account and category names come from the aliases C45, C76 and
						// C27 added in the select list, followed by the record's own L23.
						header = appendColumnText(cursor, header, "C45");
						header = appendColumnText(cursor, header, "C76");
						header = appendColumnText(cursor, header, "C27");
						header = appendColumnText(cursor, header, "L23");

						// Italic type marks record rows apart from count, year and month rows,
						// which keep the layout's default style.
						headerText.setTypeface(null, Typeface.ITALIC);
					}
					// "?" keeps a row from rendering blank when none of the columns produced text.
					if ("".equals(header)) {
						header = "?";
					}
					// The header is read as HTML so the colour markup from colorizeHtml is
					// rendered; any other text that looks like markup is read as HTML too.
					headerText.setText(AppUtils.fromHtml(header));
					group.addView(row);

					ImageView collapseImage = (ImageView) row.findViewById(R.id.collapse);
					// When collapsed is true, both the icon and the title expand the row.
					// v.getParent().getParent() reaches the row root, which requires both views to
					// sit two levels below it in search_row. The same flag is passed on so deeper
					// levels keep it.
					if (collapsed) {
						collapseImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								toggleGroup((ViewGroup) v.getParent().getParent(), collapsed);
							}
						});
						headerText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								toggleGroup((ViewGroup) v.getParent().getParent(), collapsed);
							}
						});
					} else {
						collapseImage.setVisibility(View.INVISIBLE);
					}

					if (expandedGrouping == 0 || expandedGrouping == 3) {
						// The record id is read now and captured by the long-press listener, which
						// opens the table's editor through openItemForm.
						final long rowId = cursor.getLong(cursor.getColumnIndex("id"));
						headerText.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								openItemForm(table, rowId);
								return true;
							}
						});
						// Record tag, for example "B:-;-;T2:-;-;7": toggleGroup's B branch passes
						// field 1 (table) and field 2 (id) to addTypeRows.
						row.setTag(idPrefix + ":-;-;" + table + ":-;-;" + cursor.getInt(cursor.getColumnIndex("id")));
					} else if (expandedGrouping == 1) {
						// The period is kept as the text of M31 and parsed with Long.valueOf
						// later. The "." fills field 2 so that originalRequest sits at index 3 and
						// the period at index 4, as toggleGroup's E branch expects.
						final String period = cursor.getString(cursor.getColumnIndex("M31"));
						row.setTag(idPrefix + ":-;-;" + table + ":-;-;" + "." + ":-;-;" + originalRequest + ":-;-;" + period);
						headerText.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								MoneyRecord filter = new MoneyRecord();
								// Two days are added to the period before its bounds are taken, so
								// an instant that is a few hours off because of the UTC-midnight
								// encoding still falls inside the intended year. targetId and
								// position then carry the year's start and end to
								// JournalListFragment.
								filter.targetId = AppUtils.startOfYear(AppUtils.addDays(Long.valueOf(period), 2));
								filter.position = AppUtils.endOfYear(filter.targetId);
								filter.isHidden = true;
								getMainActivity().showFragment(JournalListFragment.class, true, filter);
								return true;
							}
						});

					} else if (expandedGrouping == 2) {
						final String period = cursor.getString(cursor.getColumnIndex("M32"));
						row.setTag(idPrefix + ":-;-;" + table + ":-;-;" + "." + ":-;-;" + originalRequest + ":-;-;" + period);
						headerText.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								MoneyRecord filter = new MoneyRecord();
								// Same as the year case with month bounds; the value comes from
								// M32 and the period runs from the start to the end of that month.
								filter.targetId = AppUtils.startOfMonth(AppUtils.addDays(Long.valueOf(period), 2));
								filter.position = AppUtils.endOfMonth(filter.targetId);
								filter.isHidden = true;
								getMainActivity().showFragment(JournalListFragment.class, true, filter);
								return true;
							}
						});
					}
				}

				// Scrolling is posted 400 ms later so that scrollToGroup measures the expanded row
				// after the new children have had a chance to be laid out. group.getParent() must
				// be a LinearLayout, meaning the children container sits directly inside the row.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollToGroup((LinearLayout) group.getParent());
					}
				}, 400);
			} else {
				// An empty result still gets a visible row, so expanding a group never looks as if
				// nothing happened.
				group.addView(createNoDataRow());
			}
			// The cursor is closed after both branches once rows have been built.
			cursor.close();
		}
	}

	/**
	 * Opens the editor fragment for one record, passing its id in MoneyRecord.id. Any table that
	 * can appear in a B row must have a branch here, because an unknown table throws a
	 * RuntimeException when the user long-presses.
	 */
	private void openItemForm(String table, long id) {
		MoneyRecord args = new MoneyRecord();
		args.id = id;
		if ("T4".equals(table)) {
			getMainActivity().showFragment(CurrencyEditor.class, true, args);
		} else if ("T6".equals(table)) {
			getMainActivity().showFragment(CategoryEditor.class, true, args);
		} else if ("T24".equals(table)) {
			getMainActivity().showFragment(ProjectFormFragment.class, true, args);
		} else if ("T7".equals(table)) {
			getMainActivity().showFragment(GoodsEditFragment.class, true, args);
		} else if ("T2".equals(table)) {
			getMainActivity().showFragment(AccountEditorFragment.class, true, args);
		} else if ("T1".equals(table)) {
			getMainActivity().showFragment(TaskTypeEditFragment.class, true, args);
		} else if ("T32".equals(table)) {
			getMainActivity().showFragment(FamilyEditFragment.class, true, args);
		} else if ("T8".equals(table)) {
			getMainActivity().showFragment(PartyFragment.class, true, args);
		} else if ("T33".equals(table)) {
			getMainActivity().showFragment(QuoteFormFragment.class, true, args);
		} else if ("T29".equals(table)) {
			getMainActivity().showFragment(SmsTemplateFragment.class, true, args);
		} else if ("T14".equals(table)) {
			getMainActivity().showFragment(TransactionFragment.class, true, args);
		} else if ("T18".equals(table)) {
			getMainActivity().showFragment(TransferFragment.class, true, args);
		} else if ("T19".equals(table)) {
			getMainActivity().showFragment(ExchangeFragment.class, true, args);
		} else if ("T15".equals(table)) {
			getMainActivity().showFragment(BudgetDocumentFragment.class, true, args);
		} else if ("T9".equals(table)) {
			getMainActivity().showFragment(DealFragment.class, true, args);
		} else if ("T17".equals(table)) {
			getMainActivity().showFragment(OperationTemplateFragment.class, true, args);
		} else if ("T10".equals(table)) {
			getMainActivity().showFragment(PurchaseFragment.class, true, args);
		} else if ("T12".equals(table)) {
			getMainActivity().showFragment(TaskDocumentFragment.class, true, args);
		} else {
			throw new RuntimeException("NO ITEM FORM FOR " + table);
		}
	}

	/**
	 * Runs a single-row count query and adds a group header row only when C22 is greater than
	 * zero; the return value tells whether a row was added. A result with no rows or a count of 0
	 * adds nothing, so the caller decides whether a no-data row is needed. The row's title is the
	 * nodeName string plus " ...  ", tinted with the theme image colour, with the count beside it.
	 */
	private boolean addCountRow(String query, ViewGroup group, final String table, int nodeName,
	                            final String request, final boolean collapsed, final String groupingCode, String originalRequest) {
		boolean hasActivity = false;
		SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
		final Cursor cursor = db.rawQuery(query, new String[]{});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				final int count = cursor.getInt(cursor.getColumnIndex("C22"));
				if (count > 0) {
					hasActivity = true;
					LayoutInflater inflater = getLayoutInflater(null);
					final View row = inflater.inflate(R.layout.search_row, null);
					final TextView headerText = (TextView) row.findViewById(R.id.title);
					headerText.setText(getString(nodeName) + " ...  ");
					headerText.setTextColor(AppUtils.getThemeColor(getMainActivity(), R.attr.handyImageTintColor));
					TextView countText = (TextView) row.findViewById(R.id.qty);
					countText.setText(String.valueOf(count));
					group.addView(row);

					ImageView collapseImage = (ImageView) row.findViewById(R.id.collapse);
					// Count rows can always be expanded. collapsed is only passed on to
					// toggleGroup, where it decides whether the rows loaded beneath can expand in
					// turn.
					collapseImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleGroup((ViewGroup) v.getParent().getParent(), collapsed);
						}
					});
					headerText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleGroup((ViewGroup) v.getParent().getParent(), collapsed);
						}
					});
					// Tag fields: the grouping code, the table, the request (the user's text or a
					// linked record id), and the condition. Code A rebuilds its condition from
					// field 2 and ignores field 3, which is why text-search catalog rows store ""
					// there; codes C and D use field 3 as it is.
					row.setTag(groupingCode + ":-;-;" + table + ":-;-;" + request + ":-;-;" + originalRequest);
				}
			}
			cursor.close();

		}

		return hasActivity;
	}

	/**
	 * Amount search. The leading operator is compared with a first number, and an optional second
	 * operator is compared with a second number, joined by AND. For ">100<500", baseRequest is
	 * "100<500", "<" is found at index 3, firstRequest is "100", secondOperation is "<" and
	 * secondRequest is "500".
	 */
	private void addAmountRows(final String untrimmedRequest, LinearLayout group) {

		// addFilterRows only calls this when the text starts with =, > or <, so firstOperation
		// always gets one of those three values.
		String operation = null, firstOperation = untrimmedRequest.startsWith(">") ? ">" : null;
		if (untrimmedRequest.startsWith("=")) {
			firstOperation = "=";
		}
		if (untrimmedRequest.startsWith("<")) {
			firstOperation = "<";
		}
		// Drops the leading operator; the rest is split at the next operator below.
		String baseRequest = untrimmedRequest.substring(1);
		String firstRequest = null;
		String secondOperation = null;
		String secondRequest = null;

		int firstEqualsIndex = baseRequest.indexOf("=");
		int firstGreaterIndex = baseRequest.indexOf(">");
		int firstLowerIndex = baseRequest.indexOf("<");
		// The three checks run in turn, so when several kinds of operator appear the later one
		// wins: "<" overrides ">", which overrides "=". In every case the split is at that
		// operator's first position.
		if (firstEqualsIndex > -1 || firstGreaterIndex > -1 || firstLowerIndex > -1) {
			if (firstEqualsIndex > -1) {
				firstRequest = baseRequest.substring(0, firstEqualsIndex).replaceAll(",", ".");
				secondOperation = "=";
				secondRequest = baseRequest.substring(firstEqualsIndex + 1).replaceAll(",", ".");
			}
			if (firstGreaterIndex > -1) {
				firstRequest = baseRequest.substring(0, firstGreaterIndex).replaceAll(",", ".");
				secondOperation = ">";
				secondRequest = baseRequest.substring(firstGreaterIndex + 1).replaceAll(",", ".");
			}
			if (firstLowerIndex > -1) {
				firstRequest = baseRequest.substring(0, firstLowerIndex).replaceAll(",", ".");
				secondOperation = "<";
				secondRequest = baseRequest.substring(firstLowerIndex + 1).replaceAll(",", ".");
			}
		} else {
			// Commas are turned into dots so "1,5" is treated as 1.5 both in the check and in the
			// SQL literal.
			firstRequest = baseRequest.replaceAll(",", ".");
		}

		String condition = " (";
		if (firstRequest != null) {
			try {
				// The parse serves only as a format check; when it throws, a message is shown and
				// the method returns, leaving the result area empty with no no-data row.
				MoneyFormat.parseAmountOrZero(firstRequest);
			} catch (Exception e) {
				showMessage(getString(R.string.wrong_amount_format) + " " + firstRequest);
				return;
			}
			// firstRequest is assigned on both paths above, so the condition always starts with
			// this comparison. The stored text has its spaces removed and its comma turned into a
			// dot before the REAL cast, so a stored "1 234,5" compares as 1234.5.
			condition = " ((CAST(REPLACE(REPLACE(TyTuTe.CyCuCe, ' ', ''), ',', '.') AS REAL) "
					+ firstOperation + " '" + quoteLiteral(firstRequest) + "') ";
		}
		if (secondRequest != null) {
			try {
				MoneyFormat.parseAmountOrZero(secondRequest);
			} catch (Exception e) {
				showMessage(getString(R.string.wrong_amount_format) + " " + secondRequest);
				return;
			}
			condition += " AND (CAST(REPLACE(REPLACE(TyTuTe.CyCuCe, ' ', ''), ',', '.') AS REAL) "
					+ secondOperation + " '" + quoteLiteral(secondRequest) + "') ";
		}
		condition += ") ";

		// Each document table is tried in turn, and the condition is stored as field 3 of its row
		// so that expanding it goes straight to year groups.
		boolean hasActivity = false;

		String f = buildTypeCondition("T14", condition);
		String query = buildCountQuery("T14", f);
		if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
				untrimmedRequest, true, "D", f)) {
			hasActivity = true;
		}

		f = buildTypeCondition("T18", condition);
		query = buildCountQuery("T18", f);
		// addCountRow is written before "|| hasActivity" so that it runs for every table; with the
		// operands swapped, short-circuit evaluation would skip every table after the first hit.
		if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
				untrimmedRequest, true, "D", f) || hasActivity) {
			hasActivity = true;
		}

		f = buildTypeCondition("T19", condition);
		query = buildCountQuery("T19", f);
		if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
				untrimmedRequest, true, "D", f) || hasActivity) {
			hasActivity = true;
		}

		f = buildTypeCondition("T9", condition);
		query = buildCountQuery("T9", f);
		if (addCountRow(query, group, "T9", R.string.main_menu_deal,
				untrimmedRequest, true, "D", f) || hasActivity) {
			hasActivity = true;
		}

		f = buildTypeCondition("T10", condition);
		query = buildCountQuery("T10", f);
		if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
				untrimmedRequest, true, "D", f) || hasActivity) {
			hasActivity = true;
		}

		// The no-data row is added only when none of the tables produced a count row.
		if (!hasActivity) {
			group.addView(createNoDataRow());
		}
	}

	/**
	 * Text search entry point. The text must be longer than one character after trimming,
	 * otherwise only the no-data row appears. Catalog tables get code A and document tables code
	 * D, each with one count row per table that has matches.
	 */
	private void addFilterRows(final String untrimmedRequest, LinearLayout group) {

		String query = null;
		boolean hasActivity = false;

		if (untrimmedRequest != null && untrimmedRequest.length() > 1) {
			// Text that starts with an operator is handled entirely by addAmountRows, which adds
			// its own no-data row when needed.
			if (untrimmedRequest.startsWith("=") || untrimmedRequest.startsWith(">") || untrimmedRequest.startsWith("<")) {
				addAmountRows(untrimmedRequest, group);
				return;
			}

			// One LIKE condition with placeholders is built once and rewritten for each table by
			// buildRelatedCondition.
			String request = buildLikeConditions("TyTuTe", "CyCuCe", untrimmedRequest);

			// Catalog rows store an empty condition field; their A branch in toggleGroup rebuilds
			// the condition from the search text.
			query = buildCountQuery("T4", buildRelatedCondition("T4", untrimmedRequest, request));
			if (addCountRow(query, group, "T4", R.string.main_menu_currency,
					untrimmedRequest, true, "A", "")) {
				hasActivity = true;
			}

			query = buildCountQuery("T6", buildRelatedCondition("T6", untrimmedRequest, request));
			if (addCountRow(query, group, "T6", R.string.main_menu_category,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T2", buildRelatedCondition("T2", untrimmedRequest, request));
			if (addCountRow(query, group, "T2", R.string.main_menu_account,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T8", buildRelatedCondition("T8", untrimmedRequest, request));
			if (addCountRow(query, group, "T8", R.string.main_menu_party,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T24", buildRelatedCondition("T24", untrimmedRequest, request));
			if (addCountRow(query, group, "T24", R.string.main_menu_project,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T7", buildRelatedCondition("T7", untrimmedRequest, request));
			if (addCountRow(query, group, "T7", R.string.main_menu_goods,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T1", buildRelatedCondition("T1", untrimmedRequest, request));
			if (addCountRow(query, group, "T1", R.string.main_menu_task_type,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T32", buildRelatedCondition("T32", untrimmedRequest, request));
			if (addCountRow(query, group, "T32", R.string.main_menu_family_members,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T33", buildRelatedCondition("T33", untrimmedRequest, request));
			// T33 passes false, so its record rows get no expand control; addTypeRows has no T33
			// branch, so expanding one would only show the no-data row.
			if (addCountRow(query, group, "T33", R.string.main_menu_quote,
					untrimmedRequest, false, "A", "") || hasActivity) {
				hasActivity = true;
			}

			query = buildCountQuery("T29", buildRelatedCondition("T29", untrimmedRequest, request));
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					untrimmedRequest, true, "A", "") || hasActivity) {
				hasActivity = true;
			}

			// Document rows keep the rewritten condition in their tag so that their year, month
			// and record levels filter by the same text.
			String condition = buildRelatedCondition("T14", untrimmedRequest, request);
			query = buildCountQuery("T14", condition);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T18", untrimmedRequest, request);
			query = buildCountQuery("T18", condition);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T19", untrimmedRequest, request);
			query = buildCountQuery("T19", condition);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T9", untrimmedRequest, request);
			query = buildCountQuery("T9", condition);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T10", untrimmedRequest, request);
			query = buildCountQuery("T10", condition);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T17", untrimmedRequest, request);
			query = buildCountQuery("T17", condition);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T15", untrimmedRequest, request);
			query = buildCountQuery("T15", condition);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}

			condition = buildRelatedCondition("T12", untrimmedRequest, request);
			query = buildCountQuery("T12", condition);
			if (addCountRow(query, group, "T12", R.string.main_menu_task,
					untrimmedRequest, true, "D", condition) || hasActivity) {
				hasActivity = true;
			}
		}

		if (!hasActivity) {
			group.addView(createNoDataRow());
		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal; "it's" becomes
	 * "it''s".
	 */
	private String quoteLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Substitutes the placeholders in a condition from buildColumnEquals; the arguments are plain
	 * alias and column names without $ or backslash, which replaceAll would treat specially.
	 */
	private String replacePlaceholders(String condition, String table, String column) {
		return condition.replaceAll("TyTuTe", table).replaceAll("CyCuCe", column);
	}

	/**
	 * Wraps a condition in a COUNT(DISTINCT x.id) query aliased C22. Only the detail tables of
	 * T14, T9, T10 and T15 are joined, as y, so conditions may use x everywhere and y only for
	 * these four tables. DISTINCT keeps records with several detail rows from being counted more
	 * than once.
	 */
	private String buildCountQuery(String table, String condition) {
		StringBuilder query = new StringBuilder("SELECT COUNT(DISTINCT x.id) AS ");
		query.append("C22");
		query.append(" FROM ");
		query.append(table).append(" x ");

		if ("T14".equals(table)) {
			query.append(" LEFT JOIN ").append("T36").append(" y ON y.").append("C1").append(" = x.").append("id");
		} else if ("T9".equals(table)) {
			query.append(" LEFT JOIN ").append("T37").append(" y ON y.").append("C1").append(" = x.").append("id");
		} else if ("T10".equals(table)) {
			query.append(" LEFT JOIN ").append("T11").append(" y ON y.").append("C1").append(" = x.").append("id");
		} else if ("T15".equals(table)) {
			query.append(" LEFT JOIN ").append("T16").append(" y ON y.").append("C1").append(" = x.").append("id");
		}

		query.append(" WHERE ");
		query.append(condition);
		return query.toString();
	}

	/**
	 * Expands or collapses one row; group is the row root, found from the tapped view. The
	 * parameter called expanded receives the collapsed flag of the tapped row and is passed on to
	 * the rows it loads. Every expand scrolls the row into view first.
	 */
	private void toggleGroup(ViewGroup group, boolean expanded) {
		scrollToGroup(group);
		LinearLayout itemsGroup = (LinearLayout) group.findViewById(R.id.children);
		ImageView collapseImage = (ImageView) group.findViewById(R.id.collapse);
		// Whether the children container is empty is the only open or closed state: an empty one
		// is filled, and a filled one is emptied and its icon turned back down.
		if (itemsGroup.getChildCount() == 0) {
			collapseImage.setImageResource(R.drawable.show_details_up);
			if (group.getTag() != null) {
				String[] values = group.getTag().toString().split(":-;-;");
				if ("A".equals(values[0])) {
					// A (catalog hit from text search): the LIKE condition is rebuilt from the
					// stored text and the records are listed.
					final String request = buildRelatedCondition(values[1], values[2], buildLikeConditions("TyTuTe", "CyCuCe", values[2]));
					loadSearchRows(itemsGroup, values[1], request, expanded, 0, request);
				} else if ("B".equals(values[0])) {
					// B (one record): the stored id is passed to addTypeRows, which counts the
					// rows in other tables that point at it.
					addTypeRows(itemsGroup, values[1], values[2]);
				} else if ("C".equals(values[0])) {
					// C (catalog linked to a record): the stored condition is used as it is and
					// the records are listed.
					loadSearchRows(itemsGroup, values[1], values[3], expanded, 0, values[3]);
				} else if ("D".equals(values[0])) {
					// D (document table): the stored condition is used to build year groups.
					loadSearchRows(itemsGroup, values[1], values[3], expanded, 1, values[3]);
				} else if ("E".equals(values[0])) {
					// E (one year): the original condition is narrowed to C96 between the year's
					// start and end, shifting by two days first as in loadSearchRows, and month
					// groups are built.
					final String request = " (" + values[3] + ") AND C96 >= '" + AppUtils.startOfYear(AppUtils.addDays(Long.valueOf(values[4]), 2))
							+ "' AND C96 <= '" + AppUtils.endOfYear(AppUtils.addDays(Long.valueOf(values[4]), 2)) + "' ";
					loadSearchRows(itemsGroup, values[1], request, expanded, 2, values[3]);
				} else if ("F".equals(values[0])) {
					// F (one month): narrowed to the month and listed in mode 3 with collapsed
					// false, so these leaf records cannot expand further but still open their
					// editor on long press.
					final String request = " (" + values[3] + ") AND C96 >= '" + AppUtils.startOfMonth(AppUtils.addDays(Long.valueOf(values[4]), 2))
							+ "' AND C96 <= '" + AppUtils.endOfMonth(AppUtils.addDays(Long.valueOf(values[4]), 2)) + "' ";
					loadSearchRows(itemsGroup, values[1], request, false, 3, values[3]);
				}
			} else {
				// Rows without a tag (none of the rows built with listeners lacks one) show a
				// single no-data child.
				itemsGroup.addView(createNoDataRow());
			}
		} else {
			itemsGroup.removeAllViews();
			collapseImage.setImageResource(R.drawable.show_details_down);
		}
	}

	/**
	 * Builds an equality on a quoted id with placeholders, for example "TyTuTe.CyCuCe = '7' ",
	 * which replacePlaceholders turns into "x.C75 = '7' ".
	 */
	private String buildColumnEquals(String table, String column, String idStr) {
		return table + "." + column + " = '" + idStr + "' ";
	}

	/**
	 * For one record of a catalog table, counts the rows in other tables whose given column holds
	 * its id. Catalog targets get code C (record lists) and document targets get code D (year
	 * groups). For T2 with id 7, T14 is counted with "x.C75 = '7'  OR y.C75 = '7' ". A table with
	 * no branch here only gets the no-data row.
	 */
	private void addTypeRows(LinearLayout group, final String table, String idStr) {

		boolean hasActivity = false;

		String query = null;
		String request = buildColumnEquals("TyTuTe", "CyCuCe", idStr);

		if ("T4".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C46");
			query = buildCountQuery("T2", f);
			if (addCountRow(query, group, "T2", R.string.main_menu_account,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			// T29 is counted a second time through L82, which adds a separate row with the same
			// title when both columns have matches.
			f = replacePlaceholders(request, "x", "L82");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			// For T14 and T9 the joined detail table y is checked too, so a document counts when
			// either its own row or one of its detail rows points at the record.
			f = replacePlaceholders(request, "x", "C46") + " OR " + replacePlaceholders(request, "y", "C46");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46") + " OR " + replacePlaceholders(request, "y", "C46");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			// Transfer, exchange and template rows count when either of their two columns holds
			// the id.
			f = replacePlaceholders(request, "x", "C46") + " OR " + replacePlaceholders(request, "x", "L50");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46") + " OR " + replacePlaceholders(request, "x", "L50");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46") + " OR " + replacePlaceholders(request, "x", "L50");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46");
			query = buildCountQuery("T15", f);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C46");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T6".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C26");
			query = buildCountQuery("T7", f);
			if (addCountRow(query, group, "T7", R.string.main_menu_goods,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L84");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26") + " OR " + replacePlaceholders(request, "y", "C26");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26") + " OR " + replacePlaceholders(request, "y", "C26");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26") + " OR " + replacePlaceholders(request, "x", "L52");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26") + " OR " + replacePlaceholders(request, "x", "L52");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C26") + " OR " + replacePlaceholders(request, "x", "L52");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			// For budgets only the detail table T16 (alias y) is checked for the category.
			f = replacePlaceholders(request, "y", "C26");
			query = buildCountQuery("T15", f);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T24".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C42") + " OR " + replacePlaceholders(request, "y", "C42");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42") + " OR " + replacePlaceholders(request, "y", "C42");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T15", f);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C42");
			query = buildCountQuery("T12", f);
			if (addCountRow(query, group, "T12", R.string.main_menu_task,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T7".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C53");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			// Purchases point at goods only through their T11 detail rows, hence the y alias.
			f = replacePlaceholders(request, "y", "C53");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T2".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C75");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L66");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75") + " OR " + replacePlaceholders(request, "y", "C75");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75") + " OR " + replacePlaceholders(request, "y", "C75");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75") + " OR " + replacePlaceholders(request, "x", "C80");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75") + " OR " + replacePlaceholders(request, "x", "C80");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75") + " OR " + replacePlaceholders(request, "x", "C80");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75");
			query = buildCountQuery("T15", f);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C75");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T1".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C92");
			query = buildCountQuery("T12", f);
			if (addCountRow(query, group, "T12", R.string.main_menu_task,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T32".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T15", f);
			if (addCountRow(query, group, "T15", R.string.main_menu_budget,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "L71");
			query = buildCountQuery("T12", f);
			if (addCountRow(query, group, "T12", R.string.main_menu_task,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T8".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C83");
			query = buildCountQuery("T29", f);
			if (addCountRow(query, group, "T29", R.string.main_menu_sms_template,
					idStr, true, "C", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C83") + " OR " + replacePlaceholders(request, "y", "C83");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C83") + " OR " + replacePlaceholders(request, "y", "C83");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C83");
			query = buildCountQuery("T17", f);
			if (addCountRow(query, group, "T17", R.string.main_menu_operation_template,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C83");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C83");
			query = buildCountQuery("T12", f);
			if (addCountRow(query, group, "T12", R.string.main_menu_task,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		} else if ("T29".equals(table)) {
			String f;

			f = replacePlaceholders(request, "x", "C44");
			query = buildCountQuery("T14", f);
			if (addCountRow(query, group, "T14", R.string.main_menu_transaction,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C44");
			query = buildCountQuery("T9", f);
			if (addCountRow(query, group, "T9", R.string.main_menu_deal,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C44");
			query = buildCountQuery("T18", f);
			if (addCountRow(query, group, "T18", R.string.main_menu_transfer,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C44");
			query = buildCountQuery("T19", f);
			if (addCountRow(query, group, "T19", R.string.main_menu_exchange,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

			f = replacePlaceholders(request, "x", "C44");
			query = buildCountQuery("T10", f);
			if (addCountRow(query, group, "T10", R.string.main_menu_purchase,
					idStr, true, "D", f) || hasActivity) {
				hasActivity = true;
			}

		}


		if (!hasActivity) {
			group.addView(createNoDataRow());
		}
	}

	/**
	 * Turns free text into ANDed, case-insensitive LIKE terms, one per space-separated word. "rent
	 * Home" becomes "RENT  HOME", split into "RENT", "" and "HOME"; the empty piece is skipped,
	 * giving "UPPER(TyTuTe.CyCuCe) LIKE '%RENT%'  AND UPPER(TyTuTe.CyCuCe) LIKE '%HOME%' " in
	 * parentheses.
	 */
	private String buildLikeConditions(String table, String column, String request) {
		String operation = " AND ";

		StringBuilder condition = new StringBuilder();
		request = request.trim();
		request = request.toUpperCase();
		// Single quotes are doubled before the words are placed in literals. % and _ are left as
		// they are, so inside a word they act as LIKE wildcards.
		request = request.replaceAll("'", "''");
		String[] likes = request.split(" ");
		for (String like : likes) {
			like = like.trim();
			if (" ".equals(like) || "".equals(like)) {
				continue;
			}
			if (condition.length() > 0) {
				condition.append(operation);
			}
			condition.append("UPPER(")
					.append(table).append(".").append(column)
					.append(") LIKE '%").append(like).append("%' ");
		}
		// Parentheses are added when the split gave more than one piece, so
		// buildRelatedCondition's OR copies cannot mix with these AND terms; a single word has no
		// AND and needs none.
		if (likes.length > 1) {
			return " (" + condition.toString() + ") ";
		} else {
			return condition.toString();
		}
	}

	/**
	 * The join helpers create the aliases cat, cur, acc and prj from x's C26, C46, C75 and C42,
	 * and the appendXName helpers read C8 through those aliases. Both calls for a given name must
	 * be made together.
	 */
	private void joinCategory(StringBuilder query) {
		query.append(" LEFT JOIN ").append("T6").append(" cat ON x.").append("C26").append(" = cat.").append("id");
	}

	private void joinCurrency(StringBuilder query) {
		query.append(" LEFT JOIN ").append("T4").append(" cur ON x.").append("C46").append(" = cur.").append("id");
	}

	private void joinAccount(StringBuilder query) {
		query.append(" LEFT JOIN ").append("T2").append(" acc ON x.").append("C75").append(" = acc.").append("id");
	}

	private void joinProject(StringBuilder query) {
		query.append(" LEFT JOIN ").append("T24").append(" prj ON x.").append("C42").append(" = prj.").append("id");
	}

	/**
	 * Selects the joined category's C8 as C27, the alias that loadSearchRows reads for the header.
	 */
	private void appendCategoryName(StringBuilder query) {
		query.append(", cat.").append("C8").append(" AS ").append("C27");
	}

	private void appendProjectName(StringBuilder query) {
		query.append(", prj.").append("C8").append(" AS ").append("C45");
	}

	private void appendCurrencyName(StringBuilder query) {
		query.append(", cur.").append("C8").append(" AS ").append("C47");
	}

	private void appendAccountName(StringBuilder query) {
		query.append(", acc.").append("C8").append(" AS ").append("C76");
	}

	/**
	 * Returns the theme's expense colour as hex, used for outgoing amounts; it is read once and
	 * cached, so getMainActivity() must be available on the first call.
	 */
	public String isTrashLearned() {
		if (expenseColor == null) {
			expenseColor = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyExpenseColor));
		}
		return expenseColor;
	}

	/**
	 * Cached hex of the theme transfer colour, used for T18 and T19 amounts.
	 */
	public String getTransferColor() {
		if (transferColor == null) {
			transferColor = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyTransferColor));
		}
		return transferColor;
	}

	/**
	 * Cached hex of the theme income colour, used when TransactionDirection.isIncoming accepts a
	 * record's C74.
	 */
	public String getIncomeColor() {
		if (incomeColor == null) {
			incomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyIncomeColor));
		}
		return incomeColor;
	}

	/**
	 * Scrolls down just far enough to bring the bottom of group into view, plus an extra 80, but
	 * never so far that its top moves above the visible top. With scroll bounds 100 to 900, no
	 * padding, a target top of 700 and a height of 300, down is 700+300-900+80 = 180 and up is
	 * 600, so it scrolls by 180. When down is 0 or less, nothing moves.
	 */
	public void scrollToGroup(ViewGroup group) {
		final ScrollView view = (ScrollView) getView().findViewById(R.id.scroll_box);

		Rect scrollBounds = new Rect();
		view.getGlobalVisibleRect(scrollBounds);
		Rect targetBounds = new Rect();
		group.getGlobalVisibleRect(targetBounds);

		// howMuchScrollUp is the distance from the visible top to the group's top and serves only
		// as the cap for the downward scroll, so a group taller than the view ends up with its top
		// at the top edge.
		int howMuchScrollUp = targetBounds.top - scrollBounds.top - view.getPaddingTop();
		int howMuchScrollDown = targetBounds.top + group.getHeight() - scrollBounds.bottom + 80;
		if (howMuchScrollDown > 0) {
			howMuchScrollDown = Math.min(howMuchScrollDown, howMuchScrollUp);
			view.smoothScrollBy(0, howMuchScrollDown);
		}
	}

	/**
	 * Returns the search title string, used as this screen's name.
	 */
	@Override
	public String getAppName() {
		return getString(R.string.search_data_title);
	}

	/**
	 * Returns the same title resource id as getAppName uses for the screen name.
	 */
	@Override
	public int getPosition() {
		return R.string.search_data_title;
	}
}
