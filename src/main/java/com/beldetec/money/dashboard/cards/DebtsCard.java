/*
 * Builds a dashboard card that lists, for each (C83, C46) pair, the nonzero sum of its latest
 * snapshot before this month plus its movements since then. refresh calls loadDebts, which runs
 * one SQL query and turns each result row into a view through createRow. Each view is either
 * appended directly or gathered into a Group keyed by the L20 value, and per-currency summaries
 * follow through addSummary. A row's icon opens DealFragment through showTransactions, with the
 * amount's sign choosing the direction, and a long press on its text opens PartyFragment. The
 * groupByType field caches a preference that shapes both the query and the layout, and the menu
 * toggles it.
 */
package com.beldetec.money.dashboard.cards;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.party.DebtType;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DebtsCard extends DashboardCard {
	/**
	 * Null until isGroupedByType first reads the preference; after that it holds the cached or
	 * toggled value.
	 */
	private Boolean groupByType;

	public DebtsCard(DashboardFragment dashboardFragment) {
		super(dashboardFragment, dashboardFragment.getString(R.string.dash_card_title_debts), R.drawable.card_debt);
	}

	/**
	 * Wraps a built row in a CardRow and appends it to holders, so rows appear in the order they
	 * are added.
	 */
	private void addRow(String desc, long amountSum, final long partyId, final String currencyName,
						final long personId, String personPhotoId) {
		holders.add(new CardRow(createRow(desc, amountSum, partyId, currencyName, personId, personPhotoId)));
	}

	/**
	 * Adds one or two CardItems with per-currency totals, each colored with the given hex color.
	 * An empty map adds nothing. The first two entries go on the first item, under the label, and
	 * any further entries go on a second item with empty text. For example, three currencies give
	 * a first line with two amounts and a second line with the third.
	 */
	private void addSummary(String text, Map<String, Long> amountsByCurrency, String color) {
		if (amountsByCurrency.size() > 0) {
			String value1 = "";
			String value2 = "";
			int cnt = 0;
			for (Map.Entry<String, Long> entry: AppUtils.toEntryList(amountsByCurrency)) {
				if (cnt < 2) {
					if (!"".equals(value1)) {
						value1 += ", ";
					}
					value1 += AppUtils.colorize(color, MoneyFormat.formatCents(entry.getValue()) + " " + entry.getKey());
					cnt ++;
				} else {
					if (!"".equals(value2)) {
						value2 += ", ";
					}
					value2 += AppUtils.colorize(color, MoneyFormat.formatCents(entry.getValue()) + " " + entry.getKey());
				}
			}
			CardItem item = new CardItem();
			item.text = text;
			item.value = AppUtils.fromHtml(value1);
			items.add(item);

			if (!"".equals(value2)) {
				item = new CardItem();
				item.text = "";
				item.value = AppUtils.fromHtml(value2);
				items.add(item);
			}
		}
	}

	/**
	 * Opens DealFragment with a MoneyRecord used as a carrier: label holds the formatted amount,
	 * sourceId the person, purseId the C46 id, payee the currency name and isDeleted the withdraw
	 * flag.
	 */
	private void showTransactions(boolean withdraw, String amount, long personId, String description, long accountId, String currencyName) {
		MoneyRecord record = new MoneyRecord();
		record.label = amount;
		record.note = description;
		record.sourceId = personId;
		record.purseId = accountId;
		record.payee = currencyName;
		record.isDeleted = withdraw;

		MainActivity mainActivity = host.getMainActivity();
		mainActivity.openFragment(DealFragment.class, true, record);
	}

	/**
	 * Inflates one row with the description on the left, the signed amount and currency on the
	 * right, an optional contact photo, and a return icon whose tint and click action depend on
	 * the sign of amountSum. The view has no parent, so the caller decides whether it goes
	 * straight to holders or into a Group.
	 */
	private View createRow(String desc, long amountSum, final long partyId, final String currencyName,
						   final long personId, String personPhotoId) {
		View convertView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_return_row, null);
		
		TextView descView = (TextView)convertView.findViewById(R.id.left_part);
		descView.setText(desc);

		// The photo id is parsed as a long and used as a contact id. The photo view becomes
		// visible only when a bitmap was actually loaded.
		if (personPhotoId != null && !"".equals(personPhotoId)) {
			long personPhotoIdLong = Long.valueOf(personPhotoId);
			Bitmap personPhotoBitmap = loadContactPhoto(personPhotoIdLong);
			if (personPhotoBitmap != null) {
				ImageView photoView = (ImageView)convertView.findViewById(R.id.photo);
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageDrawable(new BitmapDrawable(host.getResources(), personPhotoBitmap));
			}
		}

		TextView amountView = (TextView)convertView.findViewById(R.id.right_part);
		amountView.setText(MoneyFormat.formatCents(amountSum) + " " + currencyName);

		descView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MoneyRecord record = new MoneyRecord();
				record.id = personId;
				host.getMainActivity().openFragment(PartyFragment.class, true, record);
				return true;
			}
		});

		ImageView returnView = (ImageView)convertView.findViewById(R.id.return_command);

		// Negative sums tint the icon with the income color; zero and positive sums use the
		// expense color.
		if (amountSum < 0) {
			DrawableCompat.setTint(returnView.getDrawable(), AppUtils.getAttrColor(
					host.getMainActivity(), R.attr.handyIncomeColor));
		} else {
			DrawableCompat.setTint(returnView.getDrawable(), AppUtils.getAttrColor(
					host.getMainActivity(), R.attr.handyExpenseColor));
		}

		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.getMainActivity().hapticFeedback(v);

				// The amount is passed unsigned and its sign becomes the withdraw flag. An
				// amountSum of -2500 gives the formatted 2500 with withdraw false, while 2500
				// gives the same text with withdraw true.
				String amount = MoneyFormat.formatCents(Math.abs(amountSum));
				boolean withdraw = amountSum >= 0;
				showTransactions(withdraw, amount, personId, desc, partyId, currencyName);
			}
		});
		return convertView;
	}

	/**
	 * Fixed identifier of this card, which getCardId returns.
	 */
	public static String debtsCardKey() {
		return "G5";
	}

	/**
	 * Reads the S91 preference once, defaulting to true, and serves the cached value after that.
	 * onMenuItemSelected overwrites the cache directly.
	 */
	private boolean isGroupedByType() {
		if (groupByType == null) {
			groupByType = BaseActivity.getDefaultPrefs().getBoolean("S91", true);
		}
		return groupByType;
	}

	private void loadDebts() {
		// Both lists are cleared first so that a refresh replaces the previous content instead of
		// appending to it.
		items.clear();
		holders.clear();

		// Start of this month. Snapshot rows strictly before it are combined with T21 movements
		// from it on.
		Long purseFinBalanceTime = AppUtils.startOfMonth(System.currentTimeMillis());

		// The inner part takes each (C83, C46) pair's latest T20 row before this month. The UNION ALL
		// adds T21 rows signed by C74, added when in the balance codes and subtracted otherwise.
		// The outer SUM merges both parts per pair.
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ").append("v.C8").append(" AS ").append("C47").append(",")
				.append("u.C8").append(" AS ").append("C87").append(",")
				.append("u.C16").append(" AS ").append("C16").append(",");
		// The L20 column is selected only when grouping is on, and the cursor reads it only in
		// that case. The select list and the GROUP BY below must therefore change together.
		if (isGroupedByType()) {
			builder.append("u.L20").append(" AS ").append("L20").append(",");
		}
		builder.append("u.id").append(" AS ").append("C83").append(",");
		builder.append("b.C46").append(" AS ").append("C46").append(",");
		builder.append("SUM(").append("L10").append(" ) AS  ").append("L10");
		builder.append(" FROM (");

		builder.append("SELECT ").append("x.C83").append(", ").append("x.C46")
				.append(", SUM(" + "x.L10" + ")").append(" AS ").append("L10")
				.append(" FROM ").append("T20").append(" x WHERE ")
				.append("x.L4").append(" = (SELECT MAX(c.").append("L4").append(") FROM ").append("T20")
				.append(" c WHERE ").append("c.C83").append(" = x.C83").append(" AND ")
				.append("c.L4").append(" <'").append(purseFinBalanceTime).append("' AND ").append("c.C46").append(" = x.C46").append(")")
				.append(" GROUP BY ").append("x.C83").append(", ").append("x.C46");

		builder.append(" UNION ALL ").append("SELECT ").append("x.C83").append(", ").append("x.C46").append(", ")
				.append("SUM(CAST(CASE WHEN x.C74").append(" IN (").append(TransactionDirection.getBalanceSqlCodes()).append(")").append(" THEN CAST(").append("x.L10").append(" AS REAL) ELSE CAST(-x.L10").append(" AS REAL) END AS REAL )) AS ").append("L10")
				.append(" FROM ").append("T21")
				.append(" x WHERE ").append("x.L4").append(" >= '").append(purseFinBalanceTime).append("'").append(" GROUP BY ").append("x.C83").append(", ").append("x.C46");
		builder.append(" ) AS b");

		// The LEFT JOINs keep sums whose C46 or C83 row is missing; the joined columns then come
		// back null.
		builder.append(" LEFT JOIN ").append("T4").append(" v ON ").append("b.C46").append(" = ").append("v.id");
		builder.append(" LEFT JOIN ").append("T8").append(" u ON ").append("b.C83").append(" = ").append("u.id");
		builder.append(" GROUP BY ");
		if (isGroupedByType()) {
			builder.append("L20").append(", ");
		}
		builder.append("C87").append(", ").append("C83").append(", ").append("C47").append(", ").append("C16").append(", ").append("b.C46");
		// HAVING drops pairs whose combined sum is zero, and ORDER BY sorts rows by C87 and then
		// C47.
		builder.append(" HAVING SUM(b.L10").append(") <> 0");
		builder.append(" ORDER BY ").append("C87").append(", ").append("C47");

		// No bind arguments are used, because the time bound and the balance codes are written
		// into the SQL text.
		Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(builder.toString(), new String[0]);
		try {
			if (c != null) {
				// With an empty result nothing is added, so the card keeps the empty lists left by
				// the clear above.
				if (c.getCount() > 0) {
					android.support.v4.util.ArrayMap<String, Group> groups = null;
					Map<String, Long> sumDebt = null;
					Map<String, Long> sumIncome = null;
					Map<String, Long> sumTotal = null;

					String plusColor = null;
					String minusColor = null;
					String balanceColor = null;

					// Any exception while reading or building goes to reportError; rows and items
					// already added stay in place.
					try {
						groups = new android.support.v4.util.ArrayMap<>();
						sumDebt = new HashMap<>();
						sumIncome = new HashMap<>();
						sumTotal = new HashMap<>();

						plusColor = ColorPickerBox.toHex(AppUtils.getAttrColor(
								host.getMainActivity(), R.attr.handyIncomeColor));
						minusColor = ColorPickerBox.toHex(AppUtils.getAttrColor(
								host.getMainActivity(), R.attr.handyExpenseColor));
						balanceColor = ColorPickerBox.toHex(AppUtils.getAttrColor(
								host.getMainActivity(), R.attr.handyBalanceColor));

						while (c.moveToNext()) {
							String desc = c.getString(c.getColumnIndex("C87"));
							String personCurrencyName = c.getString(c.getColumnIndex("C47"));
							long amountLong = c.getLong(c.getColumnIndex("L10"));
							long personId = c.getLong(c.getColumnIndex("C83"));
							long partyId = c.getLong(c.getColumnIndex("C46"));
							String personPhotoId = c.getString(c.getColumnIndex("C16"));

							// Positive amounts add to sumDebt, while zero or negative amounts are
							// negated and add to sumIncome; sumTotal keeps the signed sum. For USD
							// rows of 500 and -300 this gives sumDebt 500, sumIncome 300 and
							// sumTotal 200.
							if (amountLong <= 0) {
								if (sumIncome.containsKey(personCurrencyName)) {
									sumIncome.put(personCurrencyName, sumIncome.get(personCurrencyName) - amountLong);
								} else {
									sumIncome.put(personCurrencyName, -amountLong);
								}
							} else {
								if (sumDebt.containsKey(personCurrencyName)) {
									sumDebt.put(personCurrencyName, sumDebt.get(personCurrencyName) + amountLong);
								} else {
									sumDebt.put(personCurrencyName, amountLong);
								}
							}

							if (sumTotal.containsKey(personCurrencyName)) {
								sumTotal.put(personCurrencyName, sumTotal.get(personCurrencyName) + amountLong);
							} else {
								sumTotal.put(personCurrencyName, amountLong);
							}

							// Ungrouped rows go straight to holders in query order. Grouped rows
							// wait in their Group until every row has been read.
							if (!isGroupedByType()) {
								addRow(desc, amountLong, partyId, personCurrencyName, personId, personPhotoId);
							} else {
								String personType = c.getString(c.getColumnIndex("L20"));
								Group group = groups.get(personType);

								if (group == null) {
									group = new Group();
									groups.put(personType, group);
								}

								// Each group also keeps a signed total per currency for its header
								// line.
								group.rows.add(createRow(desc, amountLong, partyId, personCurrencyName, personId, personPhotoId));
								group.count ++;
								if (group.amountsByCurrency.containsKey(personCurrencyName)) {
									group.amountsByCurrency.put(personCurrencyName, amountLong + group.amountsByCurrency.get(personCurrencyName));
								} else {
									group.amountsByCurrency.put(personCurrencyName, amountLong);
								}
							}
						}
						// Groups with a single row get no header and are moved to the end, after
						// all headed groups. Groups with more rows get a header naming the
						// DebtType with its currency totals, two on the first line as in
						// addSummary, followed by their indented rows. Groups follow the
						// ArrayMap's index order, not the query order.
						if (isGroupedByType()) {
							ArrayList<View> singleRows = new ArrayList<>();
							for (int i=0; i<groups.size(); i++) {
								Group group = groups.valueAt(i);
								if (group.rows.size() == 1) {
									singleRows.add(group.rows.get(0));
								} else {
									String value1 = "";
									String value2 = "";
									int cnt = 0;
									for (int idx=0; idx<group.amountsByCurrency.size(); idx++) {
										if (cnt < 2) {
											if (value1.length() > 0) {
												value1 += ", ";
											}
											value1 += MoneyFormat.formatCents(group.amountsByCurrency.valueAt(idx)) + " " + group.amountsByCurrency.keyAt(idx);
											cnt ++;
										} else {
											if (value2.length() > 0) {
												value2 += ", ";
											}
											value2 += MoneyFormat.formatCents(group.amountsByCurrency.valueAt(idx)) + " " + group.amountsByCurrency.keyAt(idx);
										}
									}

									View headView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);
									((TextView) headView.findViewById(R.id.left_part)).setText(host.getString(DebtType.forCode(groups.keyAt(i)).getLabelRes()));
									((TextView) headView.findViewById(R.id.right_part)).setText(value1);
									holders.add(new CardRow(headView));
									if (!"".equals(value2)) {
										headView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);
										((TextView) headView.findViewById(R.id.left_part)).setText("");
										((TextView) headView.findViewById(R.id.right_part)).setText(value2);
										holders.add(new CardRow(headView));
									}
									// Change padding of internal items
									for (View rowView : groups.valueAt(i).rows) {
										// The first child of the row layout gets an 8 dp left
										// padding so that member rows sit indented under their
										// header.
										View view = ((ViewGroup)rowView).getChildAt(0);
										view.setPadding(AppUtils.dpToPx(8),0,0,0);

										holders.add(new CardRow(rowView));
									}
								}
							}

							for (View rowView: singleRows) {
								holders.add(new CardRow(rowView));
							}
						}
						// Summaries are added in a fixed order. The balance line appears only when
						// both positive and non-positive sums exist; with only one sign present it
						// would just restate one side.
						addSummary(host.getString(R.string.total_my_debts), sumDebt, plusColor);
						addSummary(host.getString(R.string.total_debts_to_me), sumIncome, minusColor);
						if (sumDebt.size() > 0 && sumIncome.size() > 0) {
							addSummary(host.getString(R.string.total_balance), sumTotal, balanceColor);
						}
					} catch (Exception e) {
						reportError(e);
					}
				}
			}
		} finally {
			// The cursor is closed on every path, including after a reported exception.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns null when READ_CONTACTS is not granted or the contact has no photo stream. Otherwise
	 * it decodes the stream and closes it even if decoding throws, ignoring errors on close.
	 */
	public Bitmap loadContactPhoto(long contactId) {
		if (AppUtils.hasPermission(host.getMainActivity(), Manifest.permission.READ_CONTACTS)) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(host.getActivity()
					.getContentResolver(), uri);
			if (input == null) {
				return null;
			}
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(input);
			} finally {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			return bitmap;
		} else {
			return null;
		}
	}

	@Override
	public void refresh() {
		try {
			loadDebts();
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void buildMenu(Menu menu) {
		// The menu title names the action the toggle will perform, so it reads as the opposite of
		// the current grouping state.
		menu.add(0, R.id.dash_card_debts_group_by_type, 0,
				isGroupedByType() ? host.getString(R.string.popup_no_group_by_type) : host.getString(R.string.popup_group_by_type));
	}

	@Override
	public boolean onMenuItemSelected(int id) {
		if (id == R.id.dash_card_debts_group_by_type) {
			// Toggles the cached value, persists it asynchronously with apply, and then reports
			// the card to the host with markChanged.
			groupByType = !isGroupedByType();
			BaseActivity.getDefaultPrefs().edit().putBoolean("S91", groupByType).apply();

			host.markChanged(this);
			return true;
		}
		return false;
	}

	/**
	 * Collects one L20 group while the cursor is read: row views in query order, a row count, and
	 * a signed sum per currency name.
	 */
	public static class Group {
		public int count = 0;
		public final android.support.v4.util.ArrayMap<String, Long> amountsByCurrency = new android.support.v4.util.ArrayMap<>();
		public final ArrayList<View> rows = new ArrayList<>();
	}

	@Override
	public String getCardId() {
		return debtsCardKey();
	}

	@Override
	public boolean hasHelp() {
		return true;
	}
}
