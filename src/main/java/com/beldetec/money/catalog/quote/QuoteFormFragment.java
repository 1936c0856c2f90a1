/*
 * Edits one T33 record holding an author, a comment text and an active flag, using the same load,
 * new and save cycle as the other RecordDetailFragment forms. onClick saves through the floating
 * button and also serves as a small markup toolbar. The line-break button and three color buttons
 * insert HTML tags at the comment's cursor. The comment box's long-click listener is cleared in
 * onCreateView.
 */
package com.beldetec.money.catalog.quote;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

public class QuoteFormFragment extends RecordDetailFragment implements View.OnClickListener {

    private Integer[] smartBoxIds = new Integer[]{R.id.name_smart_box, R.id.author_smart_box, R.id.comment_smart_box, R.id.active_smart_box};

    @Override
    protected void fillValues(ContentValues values, boolean insertMode) {
        // Active is stored as 1 or 0, and onLoaded reads it back by comparing with 1.
        values.put("L27", ((CheckBox) getView().findViewById(R.id.active)).isChecked() ? 1 : 0);
        values.put("L23", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("L75", ((EditText) getView().findViewById(R.id.author)).getText().toString());
    }

    @Override
    protected void onLoaded(View v, Cursor cursor) {

        ((EditText) v.findViewById(R.id.author)).setText(cursor.getString(cursor.getColumnIndex("L75")));
        EditText comment = (EditText) v.findViewById(R.id.comment);
        comment.setText(cursor.getString(cursor.getColumnIndex("L23")));
        // Links are added after the text is set, because setText replaces the content and its
        // spans.
        Linkify.addLinks(comment, Linkify.ALL);

        int active = cursor.getInt(cursor.getColumnIndex("L27"));
        ((CheckBox) v.findViewById(R.id.active)).setChecked(active == 1);
    }

    @Override
    protected void onNewRecord(View formView) {
        ((CheckBox) formView.findViewById(R.id.active)).setChecked(true);

    }


    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.equals(fabView)) {
            save(true, false);
        } else if (v.getId() == R.id.br) {
            EditText comment = (EditText) getView().findViewById(R.id.comment);
            // getSelectionEnd gives the cursor offset, or -1 when the field has no selection; in
            // that case the tag is appended at the end.
            int position = comment.getSelectionEnd();
            if (position >= 0) {
                String currentText = comment.getText().toString();
                // Example: text "abc" with the cursor at 2 becomes "ab<br/>c".
                comment.setText(currentText.substring(0, position) + "<br/>" + currentText.substring(position));
            } else {
                comment.setText(comment.getText() + "<br/>");
            }
            // cursor goes after the inserted line break
            position += 5;
            comment.setSelection(position);
        } else if (v.getId() == R.id.green || v.getId() == R.id.blue || v.getId() == R.id.red) {
            EditText comment = (EditText) getView().findViewById(R.id.comment);
            int position = comment.getSelectionEnd();
            if (position >= 0) {
                String currentText = comment.getText().toString();
                // The color comes from the clicked ImageView's tint, so each button inserts the
                // color it displays. The closing tag is inserted too, leaving an empty element to
                // type into.
                comment.setText(currentText.substring(0, position) + "<font color='"+ColorPickerBox.toHex(((ImageView) v).getImageTintList().getDefaultColor())+"'></font>" + currentText.substring(position));
            } else {
                comment.setText(comment.getText() + "<font color='"+ColorPickerBox.toHex(((ImageView) v).getImageTintList().getDefaultColor())+"'></font>");
            }
            // cursor goes inside the inserted font tag
            position += 22;
            comment.setSelection(position);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_catalog_item_quote, container, false);
        setTableName("T33");
        fabView = createFab(v, this, false);

        // All toolbar buttons share this fragment as their listener, and onClick tells them apart
        // by id.
        v.findViewById(R.id.br).setOnClickListener(this);
        v.findViewById(R.id.green).setOnClickListener(this);
        v.findViewById(R.id.blue).setOnClickListener(this);
        v.findViewById(R.id.red).setOnClickListener(this);
        ((TextBox) v.findViewById(R.id.comment)).setOnLongClickListener(null);

        setupSmartGrid(v, "B81", smartBoxIds);


        return v;
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.quote_txt);
    }

}
