/*
 * Bottom sheet with quick actions: SMS import, Drive backup and peer sync buttons, a grid of
 * databases to switch to, and a search box. References to the main activity and the dashboard
 * fragment are set only in newInstance. Each handler gives haptic feedback through the activity,
 * and the action buttons and database icons first ask it whether the action is allowed.
 * onCreateView wires the buttons, fills the grid from table T27 through buildDatabaseQuery, and
 * sets up three search triggers: the right-hand drawable, the IME Done key, and a long-press menu
 * that appends a comparison operator.
 */
package com.beldetec.money.dashboard;

import android.view.inputmethod.EditorInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.migration.SearchFragment;
import com.beldetec.money.sync.DriveBackup;
import com.beldetec.money.sync.DrivePeerSync;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CommentBox;

public class BottomSheetMenu extends BottomSheetDialogFragment {

    private MainActivity activity;
    /**
     * Handed to DrivePeerSync.start when sync is tapped.
     */
    private DashboardFragment listener;

    public static BottomSheetMenu newInstance(MainActivity activity, DashboardFragment listener) {
        BottomSheetMenu fragment = new BottomSheetMenu();
        fragment.activity = activity;
        fragment.listener = listener;
        return fragment;
    }

    public static String getEncodedValue() {
        return "13119301706035504031310536572686979205a61737461766e797930820122300d06092a864886f70d";
    }

    /**
     * The current database id lives in default preferences under S17, defaulting to 1. Picking a
     * different id stores it with its name and restarts the activity so everything reloads against
     * that database. Picking the current one just closes the sheet, and so does being refused a
     * switch.
     */
    private void onDatabaseChosen(long id, String name, View v) {
        activity.hapticFeedback(v);
        if (!activity.canSwitchDatabase()) {
            activity.showRestrictionNotice();
            dismiss();
        } else {
            long currentId = BaseActivity.getDefaultPrefs().getLong("S17", 1L);
            if (id != currentId) {
                BaseActivity.storeSyncState(id, name);
                ((MainActivity) getActivity()).restartActivity();
            } else {
                dismiss();
            }
        }
    }

    /**
     * The request needs at least two characters; shorter, empty or null input leaves the sheet
     * open and does nothing. The text travels to SearchFragment in the currency field of a
     * MoneyRecord passed to replaceFragmentWithListener.
     */
    private void onSearchSubmit(View v) {
        activity.hapticFeedback(v);
        CommentBox input = (CommentBox) getView().findViewById(R.id.search_request);
        String request = input.getTextValue();
        if (request != null && request.length() > 1) {
            dismiss();
            MoneyRecord record = new MoneyRecord();
            record.currency = request;
            activity.replaceFragmentWithListener(SearchFragment.class, true, record);
        }
    }

    /**
     * Adds rows of database icons to the grid, three per row. Each icon calls onDatabaseChosen
     * with that row's id and C12 name, while C8 is shown as the caption. Nothing is added when the
     * query returns zero or one row.
     */
    private void populateDatabaseGrid(TableLayout grid) {
        String query = buildDatabaseQuery();
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[]{});

        final int margin_top = AppUtils.dpToPx(8);
        final int marginSmall = AppUtils.dpToPx(4);
        final int iconSize = AppUtils.dpToPx(48);

        long currentId = BaseActivity.getDefaultPrefs().getLong("S17", 1L);

        if (cursor != null && cursor.getCount() > 1) {
            // The grid's first row must already hold a LinearLayout whose second child is a
            // TextView. Its text size and colours style the new captions so they match the static
            // items.
            TableRow tRow = (TableRow) grid.getChildAt(0);
            LinearLayout wrap = (LinearLayout) tRow.getChildAt(0);
            TextView sample = (TextView) wrap.getChildAt(1);
            TableRow row = new TableRow(HandyApplication.getAppContext());
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row.setPadding(0, margin_top, 0, 0);
            int index = 0;
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(cursor.getColumnIndex("id"));
                final String name = cursor.getString(cursor.getColumnIndex("C12"));
                // With more than three databases the current one is left out
                if (cursor.getCount() > 3 && currentId == id) continue;
                // A full row is added only when a fourth item arrives, and the last row is added
                // after the loop, so a partial row is not dropped. Example: five databases with
                // the current one skipped leave four icons, giving a row of three and a row of
                // one. With three databases the current one stays and all three share one row.
                if (index >= 3) {
                    grid.addView(row);
                    index = 0;
                    row = new TableRow(HandyApplication.getAppContext());
                    row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    row.setPadding(0, 0, 0, 0);
                }
                // Zero width with weight 1 makes the cells of a row share its width evenly, so a
                // row with fewer cells spreads them wider.
                TableRow.LayoutParams params1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                params1.weight = 1.0f;
                LinearLayout wrapper = new LinearLayout(activity.getApplicationContext());
                wrapper.setLayoutParams(params1);
                wrapper.setPadding(0, margin_top, 0, margin_top);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                row.addView(wrapper);
                ImageView img = new ImageView(activity.getApplicationContext());
                wrapper.addView(img);
                img.setImageDrawable(AppUtils.getTintedDrawable(activity, R.drawable.bottom_sheet_database));
                TableRow.LayoutParams imgParams = new TableRow.LayoutParams(iconSize, iconSize);
                imgParams.gravity = Gravity.CENTER;
                img.setLayoutParams(imgParams);
                img.setPadding(0, 0, 0, 0);
                TextView title = new TextView(activity);
                wrapper.addView(title);
                title.setText(cursor.getString(cursor.getColumnIndex("C8")));
                TableRow.LayoutParams titleParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                titleParams.gravity = Gravity.CENTER;
                title.setLayoutParams(titleParams);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(marginSmall, 0, marginSmall, 0);
                title.setGravity(Gravity.CENTER);
                title.setSingleLine();
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sample.getTextSize());
                title.setTextColor(sample.getTextColors());
                // Only the icon is clickable, not the caption. id and name are final copies, so
                // the listener keeps this row's values after the cursor moves on.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDatabaseChosen(id, name, v);
                    }
                });
                index++;
            }
            grid.addView(row);
        }
        // The cursor is closed whether or not it produced any rows.
        if (cursor != null) cursor.close();
    }

    /**
     * Selects rows whose C24 is not '1' and whose L27 equals '1', ordered by id so icons keep a
     * stable order. IS NULL is spelled out because in SQL a NULL C24 makes != match nothing. The
     * query has no parameters, matching the empty argument array given to rawQuery.
     */
    private String buildDatabaseQuery() {
        StringBuilder query = new StringBuilder("SELECT a.* ");
        query.append(" FROM ").append("T27").append(" a ").append(" WHERE ");
        query.append(" (a.").append("C24").append(" != '1' OR a.").append("C24").append(" IS NULL ) ");
        query.append(" AND a.").append("L27").append(" = '1' ");
        query.append(" ORDER BY ").append("id");
        return query.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_sheet, container, false);
        View smsImage = view.findViewById(R.id.sms_image);
        // Each action button checks the restriction first, shows the notice if refused, and closes
        // the sheet either way. SMS import and sync share isFeatureRestricted, while backup uses
        // isBackupRestricted.
        smsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hapticFeedback(v);
                if(activity.isFeatureRestricted()) {
                    activity.showRestrictionNotice();
                } else {
                    SmsImporter importer = new SmsImporter();
                    importer.startImport(activity, false);
                }
                dismiss();
            }
        });
        View backupImage = view.findViewById(R.id.backup_image);
        backupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hapticFeedback(v);
                if(activity.isBackupRestricted()) {
                    activity.showRestrictionNotice();
                } else {
                    DriveBackup backup = new DriveBackup();
                    backup.start(activity, false);
                }
                dismiss();
            }
        });
        View syncImage = view.findViewById(R.id.sync_image);
        syncImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hapticFeedback(v);
                if(activity.isFeatureRestricted()) {
                    activity.showRestrictionNotice();
                } else {
                    DrivePeerSync sync = new DrivePeerSync();
                    sync.start(activity, listener);
                }
                dismiss();
            }
        });
        populateDatabaseGrid((TableLayout) view.findViewById(R.id.bottom_sheet_grid));
        final CommentBox searchBox = (CommentBox) view.findViewById(R.id.search_request);
        // A tap on the right-hand drawable submits the search
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable. Both down and up inside
                // its area are consumed, so the field's own touch handling does not run for that
                // tap, and submission happens only on up. Example: a width of 400 px, right
                // padding of 16 and a 48 px drawable put the hit zone at x ≥ 336.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable drawable = ((CommentBox) v).getCompoundDrawables()[2];
                    if (drawable != null
                            && event.getX() >= v.getWidth() - v.getPaddingRight() - drawable.getBounds().width()) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            onSearchSubmit(v);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key submits the same way. Other editor actions return false and fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSearchSubmit(v);
                    return true;
                }
                return false;
            }
        });

        // Long-press opens a menu that appends a spaced operator to the current text, moves the
        // cursor to the end and then calls notifyTextChanged on the box. Example: "food" plus
        // greater gives "food > ". Returning true consumes the long-press.
        searchBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                activity.hapticFeedback(view);
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenu().add(0, R.id.popup_search_greater, 0, getString(R.string.popup_search_greater));
                popupMenu.getMenu().add(0, R.id.popup_search_lower, 0, getString(R.string.popup_search_lower));
                popupMenu.getMenu().add(0, R.id.popup_search_equals, 0, getString(R.string.popup_search_equals));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        activity.hapticFeedback(view);
                        final EditText editText = (EditText) view;
                        if(item.getItemId() == R.id.popup_search_greater) {
                            editText.setText(editText.getText().toString() + " > ");
                        } else {
                            if(item.getItemId() == R.id.popup_search_lower) {
                                editText.setText(editText.getText().toString() + " < ");
                            } else {
                                if(item.getItemId() == R.id.popup_search_equals) {
                                    editText.setText(editText.getText().toString() + " = ");
                                }
                            }
                        }
                        editText.setSelection(editText.getText().length());
                        searchBox.notifyTextChanged();
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });
        return view;
    }
}
