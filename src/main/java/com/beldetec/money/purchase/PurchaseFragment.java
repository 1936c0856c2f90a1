/*
 * Runs the editor for a purchase document: a set of header choosers (currency, account, party,
 * project, person, direction, date, total) above a list of item rows held by an
 * ExchangeRowAdapter. A form is filled from the stored T17 or T10 row, from a T14 source document,
 * or from values remembered in shared preferences. On save, onBeforeSave copies the header boxes
 * into ContentValues, onAfterSave writes the item rows to T11, and onRecordSaved calls
 * saveTransactionLines, which groups item prices by category into ledger rows and moves the
 * account and party balances. onCursorLoaded reverses those balance effects for a stored document
 * before it is edited. onPause parks the list's scroll state and items in the fragment arguments,
 * and onResume or onHiddenChanged restores them once.
 */
package com.beldetec.money.purchase;

import android.animation.LayoutTransition;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.ArrayMap;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.selection.SelectionList;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.task.TaskStatus;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SelectionDialog;
import com.beldetec.money.widget.SpinnerBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PurchaseFragment extends DocumentFormFragment implements
    View.OnClickListener, DateTimeBox.DateTimeCallback, SelectBox.EntityChosenListener,
    SelectBox.SaveListener {
  /**
   * A static field shared by all instances. isAutoCommentEnabled fills it on first use and never
   * re-reads it afterwards.
   */
  private static Boolean autoCommentEnabledCache;
  /**
   * Holds the item nodes shown in transactionList. It is created in onCreateView, so any method
   * that reads it must run after the view exists.
   */
  private ExchangeRowAdapter adapter;
  public RecyclerView transactionList;

  /**
   * These ids are passed with "B61" to setupSmartGrid in onCreateView. Tab index 0 toggles the
   * direction box, and the tab handlers toggle the project, party and comment boxes.
   */
  private Integer[] smartBoxIds = new Integer[] { R.id.date_smart_box,
      R.id.person_smart_box, R.id.direction_smart_box, R.id.project_smart_box,
      R.id.party_smart_box, R.id.account_smart_box, R.id.total_box_smart_box,
      R.id.comment_smart_box };

  private TabLayout tabLayout;

  /**
   * Only collapses the grid: if it is VISIBLE it becomes GONE and the arrow shows the down icon,
   * otherwise nothing changes. The visibility from before the call is returned so callers can tell
   * whether the grid was open.
   */
  private int collapseSmartGrid(final ImageView view, GridLayout smartGrid) {
    int visibility = smartGrid.getVisibility();
    if (visibility == View.VISIBLE) {
      smartGrid.setVisibility(View.GONE);
      view.setImageResource(R.drawable.show_details_down);
    }
    return visibility;
  }

  /**
   * Maps a tab position to its action. The positions follow the order in which setupTabs adds the
   * tabs: 0 direction, 1 project, 2 party, 3 comment, 4 add item. A call that arrives after the
   * view is gone does nothing.
   */
  private void onTabIndexSelected(int index) {
    if (getView() == null) {
      return;
    }
    if (3 == index) {
      toggleCommentSmartBox();
    } else if (2 == index) {
      togglePartySmartBox();
    } else if (1 == index) {
      toggleProjectSmartBox();
    } else if (0 == index) {
      // Direction has no toggle helper, so its box is flipped in place between VISIBLE and GONE.
      LinearLayout directionSmartBox =
          (LinearLayout) getView().findViewById(R.id.direction_smart_box);
      directionSmartBox.setVisibility(directionSmartBox.getVisibility() == View.VISIBLE ? View.GONE
          : View.VISIBLE);
    } else if (4 == index) {
      addEmptyItem();
    }
  }

  /**
   * Turns the item list into ledger rows. Items are summed per category, and each category total
   * is written with insertDocumentItem, plus insertSecondaryItem when party rows are recorded. The
   * header total amountToPay is then taken off the account balance, and off the party balance as
   * well when party rows are recorded. Last, source task items are marked done and template
   * recurrence runs. Every write goes through sqLiteDatabase.
   */
  private void saveTransactionLines(SQLiteDatabase sqLiteDatabase,
      final long objectId, final BigDecimal amountToPay, final Long partyId,
      final Long currencyTypeId, final Long accountId,
      final Long transactionDate, final String direction, final Long projectId,
      final ArrayList<PurchaseNode> transactions, Long personId) {
    // Party rows are recorded when isRecurringEnabled accepts the party, and always for the
    // spend-for-someone direction, whatever that check returns.
    boolean recordPartyTransaction = isRecurringEnabled(partyId);
    if (TransactionDirection.SPEND_FOR_SOMEONE.getCode().equals(direction)) {
      recordPartyTransaction = true;
    }
    // Falls back from the attached activity to mainActivity and then to context. This lets the
    // method run through onRecordSaved when the fragment has no activity.
    Context ctx = getActivity() == null ? mainActivity == null ? context :
        mainActivity : getActivity();
    SharedPreferences appPrefs = ctx.getSharedPreferences("K1",
          Context.MODE_PRIVATE);
    Map<String, ?> prefs = appPrefs.getAll();
    // iterate through items and sum by item category
    Long rwCur = (Long) prefs.get("C46");
    LongSparseArray<BigDecimal> itemsPrice = new LongSparseArray<>();
    // Items whose partyName is null or empty are left out of the totals. The same field is the
    // value updateTotal adds up.
    for (int p = 0; p < transactions.size(); p++) {
      if (transactions.get(p).partyName == null
          || "".equals(transactions.get(p).partyName)) {
        continue;
      }
      PurchaseNode purchaseNode = transactions.get(p);
      // The category comes from the node's personId. When that is null but a goods id is set in
      // amount, it is looked up in T7 through getCategoryIdFor.
      Long categoryId = purchaseNode.personId;
      Long goodsId = purchaseNode.amount;
      if (categoryId == null && goodsId != null) {
        categoryId = getCategoryIdFor(goodsId);
      }
      // Items with no category go into bucket 0. The warning names the item by currencyName, or by
      // its list index p when the name is null; for example, item 2 with no name turns "%%%" into
      // "2". No warning is shown without an activity.
      if (categoryId == null) {
        categoryId = 0L;
        if (getActivity() != null) {
          showError(getString(R.string.no_goods_category_warning).replace("%%%", transactions.get(p).currencyName == null ?
              p + "" : transactions.get(p).currencyName));
        }
      }
      // Adds the item price to the running total of its category. For example, prices "10.00" and
      // "2.50" in category 5 and "4" in category 7 give {5: 12.50, 7: 4}. That makes two ledger
      // rows, not three. Unparseable text counts as zero.
      if (itemsPrice.indexOfKey(categoryId) >= 0) {
        itemsPrice.put(categoryId,
            itemsPrice.get(categoryId).add(MoneyFormat.parseAmountOrZero(transactions.get(p).partyName)));
      } else {
        itemsPrice.put(categoryId,
            MoneyFormat.parseAmountOrZero(transactions.get(p).partyName));
      }
    }
    for (int i = 0; i < itemsPrice.size(); i++) {
      // The category total is converted from the document currency into rwCur at the document
      // date, with BigDecimal.ONE as the last argument.
      BigDecimal currencyAmount = convertAmount(transactionDate,
          itemsPrice.valueAt(i), currencyTypeId, rwCur, null, BigDecimal.ONE);
      // The amount in the "K54" currency stays null when that key is missing. When "K54" equals
      // rwCur, the amount just converted is reused; otherwise a second conversion runs with null
      // as the last argument.
      Long transactionPartyCurrencyId = (Long) prefs.get("K54");
      BigDecimal partyCurrencyAmount = null;
      if (transactionPartyCurrencyId != null) {
        if (transactionPartyCurrencyId.equals(rwCur)) {
          partyCurrencyAmount = currencyAmount;
        } else {
          partyCurrencyAmount = convertAmount(transactionDate,
              itemsPrice.valueAt(i), currencyTypeId,
              transactionPartyCurrencyId, null, null);
        }
      }
      // The category id from the map key goes into each row, so there is one row per distinct
      // category and not one per item.
      insertDocumentItem(sqLiteDatabase, getDocumentType().getCode(), objectId,
          itemsPrice.valueAt(i), currencyTypeId, accountId, transactionDate,
          itemsPrice.keyAt(i), partyId, direction, projectId, currencyAmount,
          personId, partyCurrencyAmount);
      // for party magazine
      if (recordPartyTransaction) {
        insertSecondaryItem(sqLiteDatabase, getDocumentType().getCode(),
            objectId, itemsPrice.valueAt(i), currencyTypeId, accountId,
            transactionDate, itemsPrice.keyAt(i), partyId, direction,
            projectId, currencyAmount, personId, partyCurrencyAmount);
      }
    }
    // The header total, not the sum of the category totals, is subtracted. A total of 25.00 moves
    // the account by -25.00. onCursorLoaded adds the same stored amount back before the document
    // is edited, so the two must stay symmetric.
    adjustBalanceLedger(sqLiteDatabase, amountToPay.negate(), currencyTypeId,
        accountId, transactionDate);
    if (recordPartyTransaction) {
      adjustSecondaryBalance(sqLiteDatabase, amountToPay.negate(),
          currencyTypeId, partyId, transactionDate);
    }
    // Both calls get the same database handle as the inserts above, so their writes go into the
    // same open transaction, if there is one.
    markItemsDone(sqLiteDatabase);
    processTemplateRecurrence(sqLiteDatabase, transactionDate);
  }

  /**
   * Offers to move a goods record into another category after it is saved. After a delay, a
   * snackbar names the last category stored under "K30". Its action opens a chooser over T6, and
   * the chosen id is written into C26 of the T7 row whose id equals categoryId. It is static so it
   * can be called with any MainActivity; adapter and anchor may be null.
   */
  public static void showCategoryUpdateSnackbar(
      final MainActivity mainActivity, final Long categoryId,
      final ExchangeRowAdapter adapter, final View anchor) {
    // new Handler() binds to the Looper of the calling thread, so this must be called from a
    // thread that has one, such as the UI thread. The runnable fires about 1.5 s later.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Map<String, ?> prefs = mainActivity.getAppPrefs().getAll();
        // The snackbar appears only when a category has been remembered under "K29". A first-time
        // user sees nothing.
        if (prefs.get("K29") != null) {
          mainActivity.showSnackbar(anchor,
              mainActivity.getString(R.string.added_to_category) + " " + prefs.get("K30"),
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  SelectionList.SelectionListener listener =
                      new SelectionList.SelectionListener() {
                        @Override
                        public void onSelected(SelectionDialog dialog,
                            Long entityId, String name, String code) {
                          SQLiteDatabase database =
                              HandyApplication.getDatabase().getWritableDatabase();
                          // The update runs inside its own transaction. endTransaction in the
                          // finally block commits only if setTransactionSuccessful was reached,
                          // and otherwise rolls back.
                          database.beginTransaction();
                          try {
                            String sql =
                                "UPDATE T7 SET C26 =? WHERE id = ? ";
                            SQLiteStatement insertStatement =
                                database.compileStatement(sql);
                            insertStatement.bindLong(1, entityId);
                            insertStatement.bindLong(2, categoryId);
                            insertStatement.execute();
                            database.setTransactionSuccessful();
                            // The open form is also updated so it matches the database without a
                            // reload. Only the first node whose goods id in amount equals
                            // categoryId gets the new personId.
                            if (adapter != null) {
                              // quick update transaction category
                              for (PurchaseNode transaction : adapter.getItems()) {
                                if (categoryId.equals(transaction.amount)) {
                                  transaction.personId = entityId;
                                  break;
                                }
                              }
                            }
                          } finally {
                            database.endTransaction();
                          }
                          // The chosen category becomes the one named in the next snackbar and is
                          // stored as "K29"/"K30".
                          dialog.dismiss();
                          mainActivity.getAppPrefs().edit()
                              .putLong("K29", entityId)
                              .putString("K30", name)
                              .apply();
                        }

                        // Clearing the chooser does nothing here.
                        @Override
                        public void onReset() {
                        }
                      };
                  // The chooser lists table T6, with a null and false argument and 0. It is shown
                  // through the activity's dialog fragment manager.
                  SelectionDialog.newInstance(listener,
                    mainActivity.getString(R.string.main_menu_category),
                    "T6", null, false, 0)
                    .show(mainActivity.getDialogFragmentManager(), SelectionDialog.class.getName());
                }
              }, mainActivity.getString(R.string.change_action_txt));
        }
      }
    }, 1499L);
  }

  /**
   * Adds one starting item for the goods remembered under "K12", and only while the list is still
   * empty. The quantity text is "1.000". When "I21" is on (default true), the price and amount
   * start at "1.00". Then the price is taken from currencyAmount, or from the goods record when
   * currencyAmount is null and "I21" is on.
   */
  private void prefillFirstItem(Map<String, ?> prefs,
      SharedPreferences sharedPrefs, String currencyAmount) {
    if (prefs.get("K12") != null && adapter.getItems().size() == 0) {
      PurchaseNode purchaseNode = new PurchaseNode();
      purchaseNode.amount = (Long) prefs.get("K12");
      purchaseNode.currencyName = (String) prefs.get("K13");
      purchaseNode.goodsName = "1.000";
      if (sharedPrefs.getBoolean("I21", true)) {
        purchaseNode.accountName = "1.00";
        purchaseNode.partyName = "1.00";
      }
      // The price fields set below are written to the node passed as the second argument after it
      // has been added, not to the node passed first.
      adapter.addItem(new PurchaseNode(purchaseNode), purchaseNode);
      if (currencyAmount != null) {
        purchaseNode.accountName = currencyAmount;
        purchaseNode.partyName = currencyAmount;
      } else if (sharedPrefs.getBoolean("I21", true)){
        String categoryPrice =
            fetchCategoryName(purchaseNode.amount, purchaseNode);
        if (categoryPrice != null) {
          purchaseNode.accountName = categoryPrice;
          purchaseNode.partyName = categoryPrice;
        }
      }
      // The total box shows the prefilled item's partyName, so a single-item document starts with
      // a matching total.
      CalculatorBox totalAmount =
          (CalculatorBox) getView().findViewById(R.id.total_amount);
      totalAmount.setText(MoneyFormat.formatMoneyText(purchaseNode.partyName));
      adapter.focusItem(0, false);
    }
  }

  /**
   * Reads "S61" from the default preferences once per process. A later change to that setting is
   * not seen by this class until the static cache is cleared by a restart.
   */
  private boolean isAutoCommentEnabled() {
    if (autoCommentEnabledCache == null) {
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
      autoCommentEnabledCache = prefs.getBoolean("S61", false);
    }
    return autoCommentEnabledCache;
  }

  /**
   * Runs only when onPause has stored a "LSSP" bundle in the arguments. It restores the scroll
   * position, then replaces the adapter items with the serialized "LSDP" list.
   */
  private void restoreListState() {
    if (transactionList != null && getArguments().get("LSSP") != null) {
      Parcelable listState =
          getArguments().getBundle("LSSP").getParcelable("LSSP");
      transactionList.getLayoutManager().onRestoreInstanceState(listState);
      // The unchecked cast relies on onPause having stored adapter.getItems() under "LSDP".
      adapter.setItems((ArrayList<PurchaseNode>) getArguments().getBundle("LSSP").getSerializable("LSDP"), true);
      // The key is removed so the state is applied once. Without this, the next onResume would
      // overwrite edits with the old list.
      getArguments().remove("LSSP");
    }
  }

  /**
   * Reads the stored item rows of the document from T11, with the goods name from T7 aliased as
   * C66. The column-to-field mapping is the reverse of onAfterSave. If there are no rows, an empty
   * list is returned.
   */
  private ArrayList<PurchaseNode> loadItems(long objectId) {
    ArrayList<PurchaseNode> transactions = new ArrayList<PurchaseNode>();
    SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
    Cursor cursor =
        database.rawQuery(
            "SELECT a.*,b.C8 AS C66 FROM T11 a  LEFT JOIN T7 b ON a.C53 = b.id WHERE a.C1 = ? ",
            new String[] { String.valueOf(objectId) });
    if (cursor != null && cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        PurchaseNode purchaseNode = new PurchaseNode();
        transactions.add(purchaseNode);
        purchaseNode.orderNumber = objectId;
        purchaseNode.amount = cursor.getLong(cursor.getColumnIndex("C53"));
        purchaseNode.currencyName =
            cursor.getString(cursor.getColumnIndex("C66"));
        purchaseNode.goodsName =
            cursor.getString(cursor.getColumnIndex("C22"));
        purchaseNode.projectName =
            cursor.getString(cursor.getColumnIndex("M18"));
        purchaseNode.accountName =
            cursor.getString(cursor.getColumnIndex("C23"));
        purchaseNode.partyName =
            cursor.getString(cursor.getColumnIndex("C21"));
      }
    }
    cursor.close();
    return transactions;
  }

  /**
   * Returns C26 of the T7 row with the given id. It returns null when there is no such row or when
   * C26 is 0, so callers can treat "no category" as one case.
   */
  private Long getCategoryIdFor(long productId) {
    SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
    Cursor goods =
        database.query("T7", null, "id = '" +
          productId + "'", null, null, null, null);
    Long catId = null;
    if (goods != null && goods.getCount() > 0) {
      goods.moveToNext();
      catId =
              goods.getLong(goods.getColumnIndex("C26"));
    }
    goods.close();
    if (catId == null || catId == 0) {
      return null;
    }
    return catId;
  }

  /**
   * Loads the T17 row with the display names of its currency (C47), party (C87), account (C76),
   * project (C45), person (M7) and goods (C66) joined in. These are the aliases onViewReady reads.
   */
  private Cursor queryPurchase(long objectId) {
    Cursor cursor =
        HandyApplication.getDatabase()
            .getReadableDatabase()
            .rawQuery(
                "SELECT a.* ,p.C8 AS C45,b.C8 AS C47,c.C8 AS C87,d.C8 AS C76,r.C8 AS M7,q.C8 AS C66 FROM T17 a "
                    + " LEFT JOIN T4 b ON a.C46 = b.id LEFT JOIN T8 c ON a.C83 = c.id LEFT JOIN T2 d ON a.C75 = d.id"
                    + " LEFT JOIN T24 p ON a.C42 = p.id LEFT JOIN T32 r ON a.L71 = r.id LEFT JOIN T7 q ON a.C53 = q.id"
                    + " WHERE a.id = '" + objectId + "'",
                new String[] {});
    return cursor;
  }

  /**
   * Hides the project and party boxes when nothing valid is chosen in them; it never shows those
   * two. The comment box is hidden when it holds no text, and shown when it has text while the
   * CommentBox itself is GONE. It also points the CommentBox at table T10.
   */
  private void updateSmartBoxVisibility(View view) {
    SelectBox customerBox = (SelectBox) view.findViewById(R.id.project);
    if (!customerBox.hasValidEntity()) {
      view.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
    }
    customerBox = (SelectBox) view.findViewById(R.id.party);
    if (!customerBox.hasValidEntity()) {
      view.findViewById(R.id.party_smart_box).setVisibility(View.GONE);
    }
    CommentBox commentBox = (CommentBox) view.findViewById(R.id.comment);
    commentBox.setTableName("T10");
    boolean enableBox = !commentBox.isTextEmpty();
    if (!enableBox) {
      view.findViewById(R.id.comment_smart_box).setVisibility(View.GONE);
    } else if (enableBox && commentBox.getVisibility() == View.GONE) {
      view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Rebuilds the shared activity tab bar for this form each time the fragment becomes visible. A
   * bar that is INVISIBLE is left that way; any other state becomes VISIBLE.
   */
  private void setupTabs(View root) {
    tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
    if (tabLayout.getVisibility() != View.INVISIBLE) {
      tabLayout.setVisibility(View.VISIBLE);
    }
    // The listener is cleared first so that removing and re-adding tabs cannot call
    // onTabIndexSelected and toggle boxes by accident.
    tabLayout.setOnTabSelectedListener(null);
    tabLayout.removeAllTabs();
    // The order here sets the positions that onTabIndexSelected switches on. Reordering these
    // lines changes which action each tab runs. Tabs are added unselected.
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_direction).setText(R.string.type_lbl), false);// direction
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false);// project
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_party).setText(R.string.party_hint), false);// party
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false);// comment
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_add).setText(R.string.add), false);
    // With a transparent indicator the tabs behave as action buttons rather than a selected page.
    tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
    tabLayout.setOnTabSelectedListener(
        new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            performHaptic(tabLayout);
            onTabIndexSelected(tab.getPosition());
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
            // nothing
          }

          // Tapping the same tab again is routed to the same action, so a second tap toggles a box
          // back.
          @Override
          public void onTabReselected(TabLayout.Tab tab) {
            performHaptic(tabLayout);
            onTabIndexSelected(tab.getPosition());
          }
        });
  }

  /**
   * Bottom padding of 80 dp keeps the last row from being covered by the floating button.
   * hideFab sets it back to 0.
   */
  @Override
  protected void showFab() {
    super.showFab();
    if (transactionList != null) {
      transactionList.setPadding(0, 0, 0, AppUtils.dpToPx(80));
    }
  }

  /**
   * Each check runs and is stored before the results are combined, so every box is validated even
   * when an earlier one fails. Total amount, currency and account are always required.
   */
  @Override
  protected boolean isSaveAllowed() {
    CalculatorBox totalAmount =
        (CalculatorBox) getView().findViewById(R.id.total_amount);
    boolean amountValid = totalAmount.isValid();
    SelectBox currencyBox =
        (SelectBox) getView().findViewById(R.id.total_currency);
    boolean currencyValid = currencyBox.validateRequired();
    SelectBox accountBox =
        (SelectBox) getView().findViewById(R.id.account);
    boolean accountValid = accountBox.validateRequired();
    boolean partyValid = true;
    // For the spend-for-someone direction the party becomes required, and its box is made visible
    // so the user can see and fill it.
    if (TransactionDirection.SPEND_FOR_SOMEONE.getCode().equals(
        ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey())) {
      SelectBox partyBox =
          (SelectBox) getView().findViewById(R.id.party);
      getView().findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
      partyValid = partyBox.validateRequired();
    }
    return amountValid && accountValid && currencyValid && partyValid;
  }

  /**
   * Collapses the smart controls block and returns its previous visibility.
   */
  public int toggleSmartGrid() {
    return collapseSmartGrid((ImageView) getView().findViewById(R.id.collapse),
        (GridLayout) getView().findViewById(R.id.smart_grid));
  }

  /**
   * Recalculates the total amount shown on the screen from the items.
   */
  public void updateTotal() {
    View v = getView();
    if (v != null) {
      CalculatorBox totalBox = (CalculatorBox) v.findViewById(R.id.total_amount);
      BigDecimal total = BigDecimal.ZERO;
      // Only positions 1, 3, 5, … of the item list are summed, each as its partyName price. For
      // example, with five entries whose partyName values are "9", "2.00", "9", "3.50", "9", the
      // total is 5.50. Null or empty prices are skipped, and unparseable text counts as zero.
      for (int i = 1; i < adapter.getItems().size(); i += 2) {
        if (adapter.getItems().get(i).partyName == null
            || "".equals(adapter.getItems().get(i).partyName)) {
          continue;
        }
        total =
            total.add(MoneyFormat.parseAmountOrZero(adapter.getItems().get(i).partyName));
      }
      totalBox.setText(MoneyFormat.formatMoneyAmount(total));
    }
  }

  /**
   * The code of this kind is written into every ledger row and used to find and delete them again
   * in onCursorLoaded.
   */
  public TransactionKind getDocumentType() {
    return TransactionKind.PURCHASE;
  }

  /**
   * Reads the row from getTableName(), which onCreateView sets to T10. The joined names use the
   * same aliases that onBindFields reads.
   */
  @Override
  protected Cursor loadCursor(long objectId) {
    String tableName = getTableName();
    SQLiteDatabase database =
        HandyApplication.getDatabase().getReadableDatabase();

    Cursor cursor =
        database.rawQuery(
            "SELECT a.* ,pp.C8 AS M7,b.C8 AS C47,c.C8 AS C87,d.C8 AS C76,l.C8 AS C45 FROM " + tableName
                    + " a  LEFT JOIN T24 l ON a.C42 = l.id LEFT JOIN T4 b ON a.C46 = b.id"
                    + " LEFT JOIN T8 c ON a.C83 = c.id LEFT JOIN T2 d ON a.C75 = d.id"
                    + " LEFT JOIN T32 pp ON a.L71 = pp.id WHERE a.id = '" + objectId + "'",
                new String[] {});
    return cursor;
  }

  /**
   * Returns C23 of the T7 row with the given id, or null when none exists. Callers put this value
   * into accountName and partyName as the starting price.
   */
  public String fetchCategoryName(long productId, PurchaseNode purchaseNode) {
    SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
    Cursor goods =
        database.query("T7", null, "id = '" +
          productId + "'", null, null, null, null);
    String catName = null;
    if (goods != null && goods.getCount() > 0) {
      goods.moveToNext();
      catName =
              goods.getString(goods.getColumnIndex("C23"));
      // As a side effect, the node's personId is set to the record's C26, so the item carries its
      // category without a second query.
      if (purchaseNode != null) {
        purchaseNode.personId =
                goods.getLong(goods
                    .getColumnIndex("C26"));
      }
    }
    goods.close();
    return catName;
  }

  /**
   * The arguments are not used; both balance labels are recomputed from the current account,
   * currency, party and date boxes.
   */
  @Override
  public void refreshExtraTexts(long purchaseDate, long id) {
    //when date changed we have to reload account/party balance
    View root1 = getView();
    SelectBox account = (SelectBox) root1.findViewById(R.id.account);
    SelectBox totalCurr = (SelectBox) root1.findViewById(R.id.total_currency);
    DateTimeBox date = (DateTimeBox) root1.findViewById(R.id.doc_date);
    updateExtraText(account, totalCurr, date);
    SelectBox party = (SelectBox) root1.findViewById(R.id.party);
    updateExtraText(party, date);
  }

  /**
   * The snackbar is offered only for the control with that id. enityId is passed on as the T7 id
   * to recategorize.
   */
  @Override
  public void onSave(long controlId, Long enityId, String name) {
    if (controlId == 2131296818L) {
      showCategoryUpdateSnackbar(getMainActivity(),
          enityId, adapter, null);
    }
  }

  /**
   * For new documents, the chosen party, account and project are remembered so populateDefaults
   * can preselect them next time.
   */
  @Override
  protected void onRecordChanged(long objectId, boolean isNew) {
    if (isNew) {
      SelectBox party = (SelectBox) getView().findViewById(R.id.party);
      SelectBox oppositeAccount =
          (SelectBox) getView().findViewById(R.id.account);
      SelectBox projectBox = (SelectBox) getView().findViewById(R.id.project);
      SharedPreferences.Editor prefs = getMainActivity().getAppPrefs().edit();
      // save party
      if (party.hasValidEntity()) {
        prefs.putLong("K16",
            party.getEntityId());
        prefs.putString("K17",
            party.getEntityName());
      } else {
        prefs.remove("K16");
        prefs.remove("K17");
      }
      // save account
      if (oppositeAccount.hasValidEntity()) {
        prefs.putLong("K19",
            oppositeAccount.getEntityId());
        prefs.putString("K18",
            oppositeAccount.getEntityName());
      }
      // save project
      if (projectBox.hasValidEntity()) {
        prefs.putLong("K21",
            projectBox.getEntityId());
        prefs.putString("K20",
            projectBox.getEntityName());
      } else {
        prefs.remove("K21");
        prefs.remove("K20");
      }
      prefs.apply();
    }
    // When the form was opened from another document (B56 > 0), that source is reopened in its
    // editor and updateStatus is called with false. The keys are then removed so a second save
    // does not repeat this.
    long invoiceId = getArguments().getLong("B56", 0);
    if (invoiceId > 0) {
      String sourceTableName = getArguments().getString("B49");
      BaseFragment.launchEditor(getMainActivity(), invoiceId, sourceTableName);
      BaseFragment.updateStatus(invoiceId, sourceTableName, false);
      getArguments().remove("B49");
      getArguments().remove("B56");
    }
  }

  /**
   * Copies the header boxes into the columns of the document row. Ids of empty boxes are stored as
   * whatever getEntityId returns.
   */
  @Override
  protected void onBeforeSave(ContentValues cv, boolean isNew) {
    SelectBox totalCurr =
        (SelectBox) getView().findViewById(R.id.total_currency);
    cv.put("C46", totalCurr.getEntityId());
    SelectBox account = (SelectBox) getView().findViewById(R.id.account);
    cv.put("C75", account.getEntityId());
    SelectBox party = (SelectBox) getView().findViewById(R.id.party);
    cv.put("C83", party.getEntityId());
    SelectBox project = (SelectBox) getView().findViewById(R.id.project);
    cv.put("C42", project.getEntityId());
    SelectBox person = (SelectBox) getView().findViewById(R.id.person);
    cv.put("L71", person.getEntityId());
    CalculatorBox totalAmount =
        (CalculatorBox) getView().findViewById(R.id.total_amount);
    cv.put("L10", totalAmount.getDigitalValue());
    SpinnerBox direction =
        (SpinnerBox) getView().findViewById(R.id.direction);
    cv.put("C74", direction.getEntityKey());
    // The document category C26 is taken from the entry at position 1. If its personId is missing
    // or 0, it is looked up from its goods id. With one entry or none, C26 is not set.
    if (adapter.getItemCount() > 1) {
      PurchaseNode purchaseNode = adapter.getItems().get(1);
      if (purchaseNode.personId == null || 0 == purchaseNode.personId) {
        if (purchaseNode.amount != null) {
          purchaseNode.personId =
              getCategoryIdFor(purchaseNode.amount);
        }
      }
      cv.put("C26", purchaseNode.personId);
    }
  }

  /**
   * Marks items of the source task list given by "B18" as done. For every T13 row of that list, if
   * any item in the form has the same goods id, that row's L13 is set to DONE.
   */
  protected void markItemsDone(SQLiteDatabase db) {
    Bundle bundle = getArguments();
    if (bundle != null) {
      long sourceId = bundle.getLong("B18", 0);
      if (sourceId > 0) {
        // The source rows are read through a separate readable handle, while the update goes
        // through db, which the caller passes in.
        Cursor source =
            HandyApplication.getDatabase()
                .getReadableDatabase()
                .rawQuery(
                    "SELECT a.* FROM T13 a WHERE a.C1 = ? ",
                    new String[] { String.valueOf(sourceId) });
        if (source != null && source.getCount() > 0) {
          while (source.moveToNext()) {
            long productId =
                    source.getLong(source.getColumnIndex("C53"));
            for (PurchaseNode purchaseNode : adapter.getItems()) {
              // A row with goods id 0 never matches. break stops after the first matching form
              // item, so each T13 row is updated at most once.
              if (productId != 0 && purchaseNode.amount != null && productId == purchaseNode.amount) {
                String sql =
                    "UPDATE T13 SET L13 =? WHERE id = ? ";
                SQLiteStatement insertStatement = db.compileStatement(sql);
                insertStatement.bindString(1, TaskStatus.DONE.getCode());
                insertStatement.bindLong(2,
                    source.getLong(source.getColumnIndex("id")));
                insertStatement.execute();
                break;
              }
            }
          }
        }
        source.close();
      }
    }
  }

  @Override
  protected void onAfterSave(final SQLiteDatabase db, final long objectId,
      boolean isNew) {
    // When isNew is false, the stored item rows of this document are deleted before all items
    // are reinserted. Otherwise the new rows are added next to the existing ones.
    if (!isNew) {
      db.execSQL("DELETE FROM T11 WHERE C1 = '" + objectId + "' ");
    }
    for (int i = 0; i < adapter.getItems().size(); i++) {
      PurchaseNode t = adapter.getItems().get(i);
      // Items with no goods id (null or 0) are not stored. A blank row added with addEmptyItem and
      // left unfilled is therefore dropped.
      if (t.amount != null && t.amount != 0) {
        final ContentValues cv = new ContentValues();
        cv.put("C1", objectId);
        cv.put("C53", t.amount);
        cv.put("C22", t.goodsName);
        cv.put("M18", t.projectName);
        cv.put("C23", t.accountName);
        cv.put("C21", t.partyName);
        db.insert("T11", null, cv);
      }
    }
  }

  /**
   * Reverses the balance effects of the stored document before it is edited. The document's ledger
   * rows are deleted, and the stored total is added back to the account, and to the party when
   * party rows exist. saveTransactionLines later applies the edited values.
   */
  @Override
  protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long objectId) {
    BigDecimal amountToPay =
        MoneyFormat.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("L10")));
    Long currencyTypeId =
        cursor.getLong(cursor.getColumnIndex("C46"));
    Long accountId =
        cursor.getLong(cursor.getColumnIndex("C75"));
    Long partyId =
        cursor.getLong(cursor.getColumnIndex("C83"));
    Long transactionDate =
        cursor.getLong(cursor.getColumnIndex("C96"));
    // rollback calculations when document is edited
    deleteDocumentRows(db, getDocumentType().getCode(), objectId);
    // The stored amount is passed without negation. This offsets the negate() in
    // saveTransactionLines: a saved total of 25.00 went in as -25.00 and comes back as +25.00.
    adjustBalanceLedger(db, amountToPay, currencyTypeId, accountId,
        transactionDate);
    // The party balance is restored only when party rows were written. That depends on the
    // direction and party at save time, so it is checked from the stored rows instead of the
    // current form.
    if (hasSecondaryItems(db, getDocumentType().getCode(), objectId)) {
      adjustSecondaryBalance(db, amountToPay, currencyTypeId, partyId,
          transactionDate);
      deleteSecondaryItems(db, getDocumentType().getCode(), objectId);
    }
  }

  /**
   * Fills the form from a T17 row found by id. If there is no such row, the defaults are filled
   * and the method returns. Several T17 columns are copied into the fragment arguments for later
   * steps.
   */
  @Override
  public void onViewReady(View view, long id) {
    Map<String, ?> prefs =
        getMainActivity().getAllAppPrefs();
    Cursor cursor = queryPurchase(id);
    if (cursor.getCount() == 0) {
      populateDefaults(view, false);
      cursor.close();
      return;
    }
    cursor.moveToFirst();
    String docFlow = cursor.getString(cursor.getColumnIndex("L29"));
    // L29, L28, L16 and L17 are stored in the arguments under B27, B28, B30 and B29.
    getArguments().putString("B27",
            docFlow);
    getArguments().putLong("B28",
            cursor.getLong(cursor.getColumnIndex("L28")));
    getArguments().putLong("B30",
            cursor.getLong(cursor.getColumnIndex("L16")));
    getArguments().putString("B29",
            cursor.getString(cursor.getColumnIndex("L17")));
    SharedPreferences defaultPrefs =
        PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
    SelectBox totalCurr =
        (SelectBox) view.findViewById(R.id.total_currency);
    SelectBox party =
        (SelectBox) view.findViewById(R.id.party);
    SelectBox account = (SelectBox) view.findViewById(R.id.account);
    SelectBox project = (SelectBox) view.findViewById(R.id.project);
    SelectBox person = (SelectBox) view.findViewById(R.id.person);
    if (defaultPrefs.getBoolean("B42",
        false)) {
      view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
    }
    // direction is not editable if purchase
    String direction =
        cursor.getString(cursor.getColumnIndex("C74"));
    if (direction != null && !"".equals(direction.trim())) {
      if (TransactionDirection.PURCHASE.getCode().equals(direction)) {
        view.findViewById(R.id.direction_smart_box).setVisibility(View.GONE);
      }
    } else {
      direction = TransactionDirection.PURCHASE.getCode();
    }
    SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
    directionBox.populate(getDirectionOptions(), direction);
    person.restoreEntity(
            cursor.getLong(cursor.getColumnIndex("L71")),
            cursor.getString(cursor.getColumnIndex("M7")));
    totalCurr.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C46")),
        cursor.getString(cursor.getColumnIndex("C47")));
    party.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C83")),
        cursor.getString(cursor.getColumnIndex("C87")));
    account.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C75")),
        cursor.getString(cursor.getColumnIndex("C76")));
    project.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C42")),
        cursor.getString(cursor.getColumnIndex("C45")));
    DateTimeBox dateTimeBox =
        (DateTimeBox) view.findViewById(R.id.doc_date);
    // The date is set to the current time, not to a date read from the T17 row.
    dateTimeBox.setTimeAndRefresh(new Date().getTime());
    long productId =
            cursor.getLong(cursor.getColumnIndex("C53"));
    // move the single product into the item list while it is still empty
    if (productId > 0 || prefs.get("K12") != null) {
      if (adapter.getItems().size() == 0) {
        PurchaseNode purchaseNode = new PurchaseNode();
        // With a goods id on the row, the price comes from L10 when it is non-blank. Otherwise it
        // starts at "1.00" and is replaced by the goods record's C23 when there is one. Without a
        // goods id, the "K12" goods is used with the same fallback.
        if (productId > 0) {
          purchaseNode.amount = productId;
          purchaseNode.currencyName =
                  cursor.getString(cursor.getColumnIndex("C66"));
          purchaseNode.goodsName = "1.000";
          String priceValue =
                  cursor.getString(cursor.getColumnIndex("L10"));
          if (priceValue != null && !"".equals(priceValue.trim())) {
            purchaseNode.accountName = priceValue;
            purchaseNode.partyName = priceValue;
          } else {
            purchaseNode.accountName = "1.00";
            purchaseNode.partyName = "1.00";
            String categoryPrice =
                fetchCategoryName(purchaseNode.amount, purchaseNode);
            if (categoryPrice != null) {
              purchaseNode.accountName = categoryPrice;
              purchaseNode.partyName = categoryPrice;
            }
          }
        } else {
          purchaseNode.amount =
              (Long) prefs.get("K12");
          purchaseNode.currencyName =
              (String) prefs.get("K13");
          purchaseNode.goodsName = "1.000";
          purchaseNode.accountName = "1.00";
          purchaseNode.partyName = "1.00";
          String categoryPrice =
              fetchCategoryName(purchaseNode.amount, purchaseNode);
          if (categoryPrice != null) {
            purchaseNode.accountName = categoryPrice;
            purchaseNode.partyName = categoryPrice;
          }
        }
        adapter.addItem(new PurchaseNode(purchaseNode), purchaseNode);
        CalculatorBox totalAmount =
            (CalculatorBox) getView().findViewById(R.id.total_amount);
        // The total box shows the price of the single item.
        totalAmount.setText(MoneyFormat.formatMoneyText(purchaseNode.partyName));
        adapter.focusItem(0, false);
      }
    }
    // The preference flags below run after updateSmartBoxVisibility. A box forced visible by
    // "B20", "I24" or "I23" stays visible even when updateSmartBoxVisibility hid it for being
    // empty.
    updateSmartBoxVisibility(view);
    updateExtraText(account, totalCurr, dateTimeBox);
    if (BaseActivity.getDefaultPrefs().getBoolean("B20",
        false)) {
      view.findViewById(R.id.comment_smart_box)
          .setVisibility(View.VISIBLE);
    }
    if (BaseActivity.getDefaultPrefs().getBoolean("I24",
        false)) {
      view.findViewById(R.id.project_smart_box)
          .setVisibility(View.VISIBLE);
    }
    if (BaseActivity.getDefaultPrefs().getBoolean("I23",
        false)) {
      view.findViewById(R.id.party_smart_box)
          .setVisibility(View.VISIBLE);
    }
    cursor.close();
  }

  /**
   * Fills a new purchase from a T14 source document cursor built by buildDocumentQuery. It uses
   * the same alias names as the other loaders. The direction is reset and hidden, and the source
   * total L10 becomes the price of the prefilled first item.
   */
  protected void populateFromCursor(View root, Cursor cursor) {
    cursor.moveToFirst();
    Map<String, ?> prefs =
        getMainActivity().getAllAppPrefs();
    long projectId =
        cursor.getLong(cursor.getColumnIndex("C42"));
    // A project id of 0 or less counts as no project, and its box is hidden.
    if (projectId > 0) {
      ((SelectBox) root.findViewById(R.id.project)).restoreEntity(projectId,
          cursor.getString(cursor.getColumnIndex("C45")));
    } else {
      root.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
    }
    // restore choosers
    SelectBox account =
        (SelectBox) root.findViewById(R.id.account);
    SelectBox totalCurr =
        (SelectBox) root.findViewById(R.id.total_currency);
    SelectBox person =
        (SelectBox) root.findViewById(R.id.person);
    SelectBox party =
            (SelectBox) root.findViewById(R.id.party);
    if (BaseActivity.getDefaultPrefs().getBoolean("B42",
        false)) {
      root.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
    }
    party.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C83")),
        cursor.getString(cursor.getColumnIndex("C87")));
    person.restoreEntity(
            cursor.getLong(cursor.getColumnIndex("L71")),
            cursor.getString(cursor.getColumnIndex("M7")));
    totalCurr.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C46")),
        cursor.getString(cursor.getColumnIndex("C47")));
    account.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C75")),
        cursor.getString(cursor.getColumnIndex("C76")));
    DateTimeBox date =
        (DateTimeBox) root.findViewById(R.id.doc_date);
    date.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("C96")));
    String currencyAmount =
            cursor.getString(cursor.getColumnIndex("L10"));
    CalculatorBox totalAmount =
        (CalculatorBox) root.findViewById(R.id.total_amount);
    totalAmount.setText(currencyAmount);
    updateSmartBoxVisibility(root);
    // The account label shows the account balance in the chosen currency at the source document's
    // date.
    account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(),
            totalCurr.getEntityId(), account.getEntityId())));
    SpinnerBox directionBox = (SpinnerBox) root.findViewById(R.id.direction);
    directionBox.populate(getDirectionOptions(), null);
    root.findViewById(R.id.direction_smart_box).setVisibility(View.GONE);
    // The total is passed as currencyAmount, so prefillFirstItem prices the first item at the
    // source total instead of looking up the goods price.
    prefillFirstItem(prefs,
        PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()),
            currencyAmount);
  }

  /**
   * Fills the form from a stored T10 row and loads its item rows from T11. C24 is kept in the
   * arguments as B26.
   */
  @Override
  protected void onBindFields(View root, Cursor cursor, long id) {
    int useWide = cursor.getInt(cursor.getColumnIndex("C24"));
    Bundle bundle = getArguments();
    if (bundle != null) {
      bundle.putInt("B26", useWide);
    }
    SelectBox bankAccountBox =
        (SelectBox) root.findViewById(R.id.total_currency);
    SelectBox customerBox =
            (SelectBox) root.findViewById(R.id.account);
    SelectBox personBox =
            (SelectBox) root.findViewById(R.id.person);
    SharedPreferences defaultPrefs = BaseActivity.getDefaultPrefs();
    if (defaultPrefs.getBoolean("B42",
        false)) {
      root.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
    }
    personBox.restoreEntity(
            cursor.getLong(cursor.getColumnIndex("L71")),
            cursor.getString(cursor.getColumnIndex("M7")));
    bankAccountBox.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C46")),
        cursor.getString(cursor.getColumnIndex("C47")));
    customerBox.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C75")),
        cursor.getString(cursor.getColumnIndex("C76")));
    SelectBox partyBox = (SelectBox) root.findViewById(R.id.party);
    partyBox.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C83")),
        cursor.getString(cursor.getColumnIndex("C87")));
    SelectBox projectBox = (SelectBox) root.findViewById(R.id.project);
    projectBox.restoreEntity(
        cursor.getLong(cursor.getColumnIndex("C42")),
        cursor.getString(cursor.getColumnIndex("C45")));
    CalculatorBox totalAmount =
        (CalculatorBox) root.findViewById(R.id.total_amount);
    totalAmount.setText(cursor.getString(cursor.getColumnIndex("L10")));
    String direction =
        cursor.getString(cursor.getColumnIndex("C74"));
    // A blank or null direction falls back to the purchase direction. The direction box is hidden
    // only when the stored direction is purchase.
    if (direction != null && !"".equals(direction.trim())) {
      if (TransactionDirection.PURCHASE.getCode().equals(direction)) {
        root.findViewById(R.id.direction_smart_box).setVisibility(View.GONE);
      }
    } else {
      direction = TransactionDirection.PURCHASE.getCode();
    }
    SpinnerBox directionBox = (SpinnerBox) root.findViewById(R.id.direction);
    directionBox.populate(getDirectionOptions(), direction);
    // Each stored item is added with addItem(copy, node), the same call pattern used everywhere
    // else.
    ArrayList<PurchaseNode> transactions = loadItems(id);
    for (PurchaseNode t : transactions) {
      adapter.addItem(new PurchaseNode(t), t);
    }
    updateSmartBoxVisibility(root);
    updateExtraText(customerBox, bankAccountBox,
        (DateTimeBox) root.findViewById(R.id.doc_date));
  }

  /**
   * Prepopulates the form of a new document from saved preferences.
   *
   * @param fillLastRecord when true, the first item is not prefilled
   */
  protected void populateDefaults(View root, boolean fillLastRecord) {
    // When the form comes from another document (B56 > 0), the remembered values are not used.
    // Only a T14 source fills the form, and any other source table leaves it empty.
    if (getArguments().getLong("B56", 0) > 0) {
      String sourceTableName = getArguments().getString("B49");
      if ("T14".equals(sourceTableName)) {
        Cursor source = buildDocumentQuery(getArguments().getLong("B56", 0),
                    sourceTableName);
        populateFromCursor(root, source);
      }
      return;
    }
    Map<String, ?> prefs =
        getMainActivity().getAllAppPrefs();
    SharedPreferences defaultPrefs =
        PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
    SelectBox totalCurr =
        (SelectBox) root.findViewById(R.id.total_currency);
    SelectBox party =
        (SelectBox) root.findViewById(R.id.party);
    SelectBox account = (SelectBox) root.findViewById(R.id.account);
    SelectBox project = (SelectBox) root.findViewById(R.id.project);
    SelectBox person = (SelectBox) root.findViewById(R.id.person);

    SpinnerBox direction = (SpinnerBox) root.findViewById(R.id.direction);
    direction.populate(getDirectionOptions(), null);

    root.findViewById(R.id.direction_smart_box).setVisibility(View.GONE);

    if (defaultPrefs.getBoolean("B42",
        false)) {
      root.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
    }

    // The person and currency always come from the last remembered values. Party and project do
    // too, unless "S57" or "S58" is turned off (both default true).
    person.restoreEntity((Long) prefs.get("K39"),
            (String) prefs.get("K40"));

    totalCurr.restoreEntity(
        (Long) prefs.get("K8"),
        (String) prefs.get("K9"));

    if (defaultPrefs.getBoolean("S57",
        true)) {
      party.restoreEntity((Long) prefs.get("K16"),
          (String) prefs.get("K17"));
    }

    account.restoreEntity((Long) prefs.get("K19"),
        (String) prefs.get("K18"));

    if (defaultPrefs.getBoolean("S58",
        true)) {
      project.restoreEntity(
          (Long) prefs.get("K21"),
          (String) prefs.get("K20"));
    }

    DateTimeBox date = (DateTimeBox) root.findViewById(R.id.doc_date);
    date.setTimeAndRefresh(new Date().getTime());
    // onViewReloaded passes true because it adds its own items afterwards; onFieldsInitialized
    // passes false so the remembered goods is prefilled.
    if (!fillLastRecord) {
      prefillFirstItem(prefs, defaultPrefs, null);
    }
    updateSmartBoxVisibility(root);
    updateExtraText(account, totalCurr, date);
    if (BaseActivity.getDefaultPrefs().getBoolean("B20",
        false)) {
      root.findViewById(R.id.comment_smart_box)
          .setVisibility(View.VISIBLE);
    }
    if (BaseActivity.getDefaultPrefs().getBoolean("I24",
        false)) {
      root.findViewById(R.id.project_smart_box)
          .setVisibility(View.VISIBLE);
    }
    if (BaseActivity.getDefaultPrefs().getBoolean("I23",
        false)) {
      root.findViewById(R.id.party_smart_box)
          .setVisibility(View.VISIBLE);
    }
    // A preselected party also brings in values from its last record in T10 and shows its balance.
    if (party.hasValidEntity()) {
      prefillFromLastRecord(party, root, "T10");
      updateExtraText(party, date);
    }
  }

  /**
   * Reacts to a choice in a SelectBox, identified by its resource id as a number. 2131296266L
   * applies the table name to the currency box. That id or 2131297388L refreshes the account
   * balance. 2131297021L prefills from the party's last record.
   */
  @Override
  public void onEntityChosen(SelectBox parentBox, long boxResourceId, Long entityId,
      String name, String tableName) {
    if (2131296266L == boxResourceId) {
      applySelectBoxValue(tableName, (SelectBox) getView().findViewById(R.id.total_currency));
    }
    if (2131296266L == boxResourceId || 2131297388L == boxResourceId) {
      View root1 = getView();
      updateExtraText((SelectBox) root1.findViewById(R.id.account),
          (SelectBox) root1.findViewById(R.id.total_currency),
          (DateTimeBox) root1.findViewById(R.id.doc_date));
    }
    if (2131297021L == boxResourceId) {
      SelectBox party = (SelectBox) getView().findViewById(R.id.party);
      DateTimeBox date = (DateTimeBox) getView().findViewById(R.id.doc_date);
      boolean prefilled = prefillFromLastRecord(party, getView(), "T10");
      updateExtraText(party, date);
      // The account balance is refreshed only when the prefill changed something, since it may
      // have replaced the account or currency.
      if (prefilled) {
        updateExtraText((SelectBox) getView().findViewById(R.id.account),
            (SelectBox) getView().findViewById(R.id.total_currency), date);
      }
    }
  }

  /**
   * Shows the balances of the chosen entity at the form date, one per key in the map, joined with
   * ", ". For example, entries ("USD ", 10) and ("EUR", 5) give the formatted 10 followed by
   * "USD", a comma, then the formatted 5 followed by "EUR". A null map clears the label. Nothing
   * happens without a valid entity and a date.
   */
  public void updateExtraText(SelectBox entity, DateTimeBox date) {
    if (entity.hasValidEntity() && date.hasValue()) {
      String text = null;
      ArrayMap<String, BigDecimal> balanceMap =
          getBalanceMap(date.getTime(), entity.getEntityId());
      if (balanceMap != null) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < balanceMap.size(); i++) {
          if (!"".equals(sb.toString())) {
            sb.append(", ");
          }
          String s =
              MoneyFormat.formatMoneyAmount(balanceMap.valueAt(i)) +
                  " " + balanceMap.keyAt(i).trim();
          sb.append(s);
        }
        text = sb.toString();
      }
      entity.setExtraTextAndRedraw(text);
    }
  }

  public void updateExtraText(SelectBox account, SelectBox currency,
      DateTimeBox date) {
    // The account label is a single balance for the account in the chosen currency at the form
    // date.
    account.setExtraTextAndRedraw(MoneyFormat.formatMoneyAmount(getBalance(date.getTime(),
            currency.getEntityId(), account.getEntityId())));
  }

  /**
   * The total is recomputed from the items first so the stored L10 matches them. Nothing is saved
   * when the view is gone.
   */
  @Override
  public void save(boolean andClose, boolean andCopy) {
    // make sure total is updated
    updateTotal();
    if (getView() != null) {
      EditText comment =
          (EditText) getView().findViewById(R.id.comment);
      // save comment automatically if configured
      if (isAutoCommentEnabled()
          && (comment.getText() == null || comment.getText().toString().trim().length() == 0)) {
        // With an empty comment and the option on, the comment becomes the names of up to five
        // named items, each followed by ". ". For example, "Milk", "" and "Bread" give "Milk.
        // Bread. ".
        final StringBuilder sb = new StringBuilder();
        int numItems = 0;
        final ArrayList<PurchaseNode> transactions = adapter.getItems();
        if (transactions != null) {
          for (PurchaseNode transaction : transactions) {
            if (transaction.currencyName == null
                || "".equals(transaction.currencyName)) {
              continue;
            }
            sb.append(transaction.currencyName).append(". ");
            numItems++;
            if (numItems >= 5) {
              break;
            }
          }
        }
        comment.setText(sb.toString());
      }
      super.save(andClose, andCopy);
    }
  }

  /**
   * The spinner offers purchase first and spend-for-someone second; isSaveAllowed and
   * saveTransactionLines compare against these codes.
   */
  public ArrayList<SpinnerBox.EntityItem> getDirectionOptions() {
    ArrayList<SpinnerBox.EntityItem> directions = new ArrayList<>();
    directions.add(new SpinnerBox.EntityItem(
        TransactionDirection.PURCHASE.getCode(),
        getString(
            TransactionDirection.PURCHASE.getLabelRes())));
    directions.add(new SpinnerBox.EntityItem(
        TransactionDirection.SPEND_FOR_SOMEONE.getCode(),
        getString(
            TransactionDirection.SPEND_FOR_SOMEONE.getLabelRes())));
    return directions;
  }

  /**
   * Collapses the open items and appends one new item. When "I21" is on (default true),
   * quantity and price start at 1.00.
   */
  public void addEmptyItem() {
    // The smart grid is collapsed first, to make room for the item list.
    toggleSmartGrid();
    adapter.collapseAll();
    final PurchaseNode purchaseNode = new PurchaseNode();
    purchaseNode.goodsName = "1.000";
    if (BaseActivity.getDefaultPrefs().getBoolean("I21", true)) {
      purchaseNode.accountName = "1.00";
      purchaseNode.partyName = "1.00";
    }
    // The new node starts selected and receives focus, so it opens for editing.
    purchaseNode.selected = true;
    adapter.addItem(new PurchaseNode(purchaseNode), purchaseNode);
    // The list is scrolled so the last entry, the new one, is on screen.
    adapter.focusItem(adapter.getItemCount() - 1, false);
    // scroll list to new added item
    transactionList.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
  }

  @Override
  protected void hideFab() {
    super.hideFab();
    if (transactionList != null) {
      transactionList.setPadding(0, 0, 0, 0);
    }
  }

  @Override
  protected void onRecordSaved(SQLiteDatabase db, long objectId, boolean newRecord) {
    // Without an activity the view cannot be read, so the header values are read back from the
    // stored row and the items from T11. The UI branch below reads the same values from the boxes.
    if (getActivity() == null) {
      ArrayList<PurchaseNode> transactions = loadItems(objectId);
      Cursor cursor = queryRecord(db, objectId);
      cursor.moveToFirst();
      BigDecimal amountToPay = MoneyFormat.parseAmountOrZero(
              cursor.getString(cursor.getColumnIndex("L10")));
      Long partyId =
              Long.valueOf(cursor.getLong(cursor.getColumnIndex("C83")));
      Long currencyTypeId =
              Long.valueOf(cursor.getLong(cursor.getColumnIndex("C46")));
      Long accountId =
              Long.valueOf(cursor.getLong(cursor.getColumnIndex("C75")));
      Long transactionDate =
              Long.valueOf(cursor.getLong(cursor.getColumnIndex("C96")));
      String direction =
              cursor.getString(cursor.getColumnIndex("C74"));
      Long projectId =
              cursor.getLong(cursor.getColumnIndex("C42"));
      Long personId =
              cursor.getLong(cursor.getColumnIndex("L71"));
      saveTransactionLines(db, objectId, amountToPay, partyId,
              currencyTypeId, accountId, transactionDate, direction, projectId,
              transactions, personId);
      cursor.close();
    } else {
      BigDecimal amountToPay =
          MoneyFormat.parseAmountOrZero(((CalculatorBox) getView().findViewById(R.id.total_amount)).
                  getDigitalValue());
      Long partyId =
          ((SelectBox) getView().findViewById(R.id.party)).getEntityId();
      Long currencyTypeId =
          ((SelectBox) getView().findViewById(R.id.total_currency)).getEntityId();
      Long accountId =
          ((SelectBox) getView().findViewById(R.id.account)).getEntityId();
      Long transactionDate =
          ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();
      String direction =
          ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey();
      Long projectId =
          ((SelectBox) getView().findViewById(R.id.project)).getEntityId();
      Long personId =
          ((SelectBox) getView().findViewById(R.id.person)).getEntityId();
      saveTransactionLines(db, objectId, amountToPay, partyId,
          currencyTypeId, accountId, transactionDate, direction, projectId,
          adapter.getItems(), personId);
      // copy each item's value back into its goods record
      if (newRecord) {
        // Done only for new documents, for items with a goods id and a non-empty accountName. This
        // value is what fetchCategoryName later returns as the starting price for that goods.
        for (int i = 0; i < adapter.getItems().size(); i++) {
          if (adapter.getItems().get(i).amount != null && adapter.getItems().get(i).accountName != null &&
                  !"".equals(adapter.getItems().get(i).accountName)) {
            ContentValues cv = new ContentValues();
            cv.put("C23", adapter.getItems().get(i).accountName);
            String whereClause = " id = ? ";
            db.update("T7", cv, whereClause,
                    new String[] { String.valueOf(adapter.getItems().get(i).amount) });
          }
        }
      }
    }
  }

  /**
   * Fills the form with defaults but without a prefilled item. It then adds one item per T13 row
   * of the given list, ordered by L13 and then by goods name, and recomputes the total.
   */
  @Override
  protected void onViewReloaded(View root, long objectId) {
    populateDefaults(root, true);
    SQLiteDatabase database =
        HandyApplication.getDatabase().getReadableDatabase();
    Cursor source =
        database.rawQuery(
            "SELECT a.*,b.C8 AS C66 FROM T13 a  LEFT JOIN T7 b ON a.C53 = b.id WHERE a.C1 = ?  ORDER BY L13, C66",
            new String[] { String.valueOf(objectId) });
    if (source != null) {
      if (source.getCount() > 0) {
        while (source.moveToNext()) {
          // Each node gets its values after it has been added. C21 is used for both the price and
          // the amount, and the quantity text starts at "1.000".
          PurchaseNode t = new PurchaseNode();
          adapter.addItem(new PurchaseNode(t), t);
          t.amount = source.getLong(source.getColumnIndex("C53"));
          t.currencyName =
                  source.getString(source.getColumnIndex("C66"));
          t.goodsName = "1.000";
          t.accountName =
                  source.getString(source.getColumnIndex("C21"));
          t.partyName =
                  source.getString(source.getColumnIndex("C21"));
        }
      }
      source.close();
    }
    updateTotal();
  }

  /**
   * A new form gets the remembered defaults and the prefilled first item.
   */
  @Override
  protected void onFieldsInitialized(View parent) {
    populateDefaults(parent, false);
  }

  /**
   * Visibility is recomputed after returning, since the boxes may have been filled or cleared
   * elsewhere.
   */
  @Override
  protected void onViewResumed(View root) {
    updateSmartBoxVisibility(root);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * Save runs after onViewTouched. The floating button and R.id.save save and close, save_and_copy
   * also copies, and preliminary_save keeps the form open.
   */
  @Override
  public void onClick(View view) {
    onViewTouched(view);
    if (view.equals(fabView)) {
      save(true, false);
    } else if (view.getId() == R.id.save) {
      save(true, false);
    } else if (view.getId() == R.id.save_and_copy) {
      save(true, true);
    } else if (view.getId() == R.id.preliminary_save) {
      save(false, false);
    } else if (view.getId() == R.id.delete) {
      requestDelete();
    } else if (view.getId() == R.id.add) {
      addEmptyItem();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * Builds the form: it points the base class at table T10 and registers this fragment as the
   * callback for the account, party, currency and date boxes. It then wires the item list to a new
   * adapter in display mode 1 with stable ids, and sets up the smart grid and its collapse arrow.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View root =
        inflater.inflate(R.layout.fragment_purchase, container, false);
    setTableName("T10");
    setTabsHidden();
    SelectBox account = (SelectBox) root.findViewById(R.id.account);
    account.setCallbackListener(this);
    SelectBox party = (SelectBox) root.findViewById(R.id.party);
    party.setCallbackListener(this);
    SelectBox currency =
        (SelectBox) root.findViewById(R.id.total_currency);
    currency.setCallbackListener(this);
    DateTimeBox dateBox =
        (DateTimeBox) root.findViewById(R.id.doc_date);
    dateBox.setCallbackListener(this);
    // fabView is compared in onClick, so it must be set before any click can arrive.
    fabView = createFab(root, this, true);
    transactionList = (RecyclerView) root.findViewById(R.id.transactions);
    adapter = new ExchangeRowAdapter(this);
    adapter.setHasStableIds(true);
    adapter.setDisplayMode(1);
    transactionList.setLayoutManager(new LinearLayoutManager(getActivity()));
    transactionList.setAdapter(adapter);
    transactionList.setItemAnimator(null);
    if (transactionList.getItemAnimator() != null &&
        transactionList.getItemAnimator() instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator) transactionList.getItemAnimator())
          .setSupportsChangeAnimations(false);
    }
    setupSmartGrid(root, "B61",
        smartBoxIds);
    // Animates size changes of the item box when rows expand or collapse.
    LayoutTransition transitioner = new LayoutTransition();
    transitioner.enableTransitionType(LayoutTransition.CHANGING);
    LinearLayout layout1 =
        (LinearLayout) root.findViewById(R.id.transactions_box);
    layout1.setLayoutTransition(transitioner);
    // The arrow opens a collapsed grid with the up icon; otherwise it collapses it through
    // collapseSmartGrid.
    root.findViewById(R.id.collapse)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            getMainActivity().hapticFeedback(view);
            GridLayout smartGrid =
                (GridLayout) root.findViewById(R.id.smart_grid);
            if (smartGrid.getVisibility() == View.GONE) {
              ((ImageView) view).setImageResource(R.drawable.show_details_up);
              smartGrid.setVisibility(View.VISIBLE);
            } else {
              collapseSmartGrid((ImageView) view, smartGrid);
            }

          }
        });
    return root;
  }

  /**
   * When shown again, the tab bar is rebuilt and the saved list state is restored, as in onResume.
   * Hiding the fragment resets voiceRequested.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      voiceRequested = false;
    } else {
      setupTabs(getView());
      restoreListState();
    }
  }

  /**
   * The scroll state and the item list go into a bundle under "LSSP" in the arguments.
   * restoreListState reads it back and removes it.
   */
  @Override
  public void onPause() {
    super.onPause();
    // save list state, so that when returning this fragment list can be restored
    Bundle bundle = new Bundle();
    if (transactionList != null) {
      if (transactionList.getLayoutManager() != null) {
        bundle.putParcelable("LSSP", transactionList.getLayoutManager().onSaveInstanceState());
      }
      bundle.putSerializable("LSDP", adapter.getItems());
      getArguments().putBundle("LSSP", bundle);
    }
  }

  /**
   * The shared tab bar is rebuilt for this form on every resume, and the saved list state is
   * applied once.
   */
  @Override
  public void onResume() {
    super.onResume();
    setupTabs(getView());
    restoreListState();
  }

  /**
   * getActivity() must be non-null here, so this is only valid while the fragment is attached.
   */
  @Override
  public String getAppName() {
    return getActivity().getString(R.string.purchase);
  }


}
