/*
 * Binds an expandable header row in the rule list, showing a one-line summary of a parsing rule.
 */
package com.beldetec.money.catalog.sms;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.RecyclerAdapter;
import com.beldetec.money.widget.recycler.RecyclerHeaderHolder;

public class HeaderHolder extends RecyclerHeaderHolder {
    private final TextView headerName;

    public HeaderHolder(RecyclerAdapter adapter, View view) {
        super(adapter, view, (ImageView) view.findViewById(R.id.item_arrow));
        headerName = view.findViewById(R.id.item_header_name);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // Cast needed because the base adapter's items are not typed as ParsingRule. describe()
        // summarizes this node's previous rule, or returns "?.." when there is none, and its text
        // is rendered through fromHtml.
        ParsingRule rule = (ParsingRule) adapter.items.get(position);
        headerName.setText(AppUtils.fromHtml(rule.describe(adapter.context)));
    }
}
