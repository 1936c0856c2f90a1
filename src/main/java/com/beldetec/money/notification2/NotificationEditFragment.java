/*
 * Shows and edits one row of table T38. onLoaded fills the package, comment, M45 and C96 views,
 * with C96 formatted as a date. fillValues writes the comment to L23 and the package to M46; only
 * on insert does it also set C96 and M45. The floating button starts the save.
 */
package com.beldetec.money.notification2;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.TextBox;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationEditFragment extends RecordDetailFragment implements OnClickListener {

    private Integer[] smartBoxIds = {R.id.name_smart_box, R.id.package_smart_box, R.id.comment_smart_box};

    @Override
    protected boolean attachHelper() {
        // Always true: this form has no required field to check.
        return true;
    }

    @Override
    protected Cursor queryById(long id) {
        final String tableName = getTableName();
        StringBuilder summarySql = new StringBuilder("SELECT a.*");
        summarySql.append(" FROM ").append(tableName).append(" a");
        summarySql.append(" WHERE a.id = ? ");
        // The id is bound as a parameter; the query returns every column of the row.
        return HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(summarySql.toString(), new String[]{String.valueOf(id)});
    }

    @Override
    protected void fillValues(ContentValues values, boolean insert) {
        // C96 gets the current time in epoch milliseconds and M45 gets "-" only when the row is
        // created. An update leaves both as stored.
        if (insert) {
            values.put("C96", Long.valueOf(System.currentTimeMillis()));
            values.put("M45", "-");
        }
        values.put("L23", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("M46", ((EditText) getView().findViewById(R.id.app_package)).getText().toString());
    }

    @Override
    protected void onLoaded(View view, Cursor c) {
        ((TextBox) view.findViewById(R.id.app_package)).setText(c.getString(c.getColumnIndex("M46")));
        ((CommentBox) view.findViewById(R.id.comment)).setText(c.getString(c.getColumnIndex("L23")));
        final String notificationId = c.getString(c.getColumnIndex("M45"));
        ((TextView) view.findViewById(R.id.notification_id)).setText(notificationId);
        // The pattern comes from preference S12 and falls back to "dd/MM/yyyy HH:mm". A pattern
        // that SimpleDateFormat rejects makes this constructor throw.
        final String format = BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
        final SimpleDateFormat df = new SimpleDateFormat(format, AppUtils.getCurrentLocale());
        // C96 is read as epoch milliseconds, the unit fillValues stores, and is formatted in the
        // current locale.
        final long notificationTime = c.getLong(c.getColumnIndex("C96"));
        ((TextView) view.findViewById(R.id.notification_date)).setText(df.format(new Date(notificationTime)));
    }

    /**
     * Nothing to seed: the insert defaults are set in fillValues instead.
     */
    @Override
    protected void onNewRecord(View view) {
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);
        if (view.equals(fabView)) {
            save(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog_item_notification, container, false);
        setTableName("T38");
        fabView = createFab(rootView, this, false);
        setupSmartGrid(rootView, "I41", smartBoxIds);
        return rootView;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.notification);
    }
}
