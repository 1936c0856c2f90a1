/*
 * A text view showing a collapsed number of lines that expands to all its lines when clicked. A
 * second click collapses it again, and each change animates maxLines over 200 ms.
 */
package com.beldetec.money.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.MainActivity;
import com.beldetec.money.ResourceIds;

public class ExpandableTextView extends TextView {
    private int collapsedLines;
    /**
     * Starts collapsed, so the first click expands.
     */
    private boolean collapsed = true;
    private Context context;

    public ExpandableTextView(Context context) {
        this(context, null);
        this.context = context;
    }

    public ExpandableTextView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray styleable = context.obtainStyledAttributes(attrs, ResourceIds.ExpandableTextStyleable.ExpandableTextView);

        // Two lines are shown when the attribute is not set.
        collapsedLines = styleable.getInt(7, 2);
        styleable.recycle();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                collapsed = !collapsed;

                if (context instanceof MainActivity)
                    ((MainActivity)context).hapticFeedback(view);

                if (collapsed) {
                    collapse();
                } else {
                    expand();
                }

                requestFocusFromTouch();
            }
        });
    }

    private void expand() {
        // Uses the line count at click time as the expanded limit.
        ObjectAnimator anim = ObjectAnimator.ofInt(ExpandableTextView.this, "maxLines", getLineCount());
        anim.setDuration(200).start();
    }

    private void collapse() {
        ObjectAnimator anim = ObjectAnimator.ofInt(ExpandableTextView.this, "maxLines", collapsedLines);
        anim.setDuration(200).start();
    }

    /**
     * Returns the collapsed line count.
     */
    public int getTrimLength() {
        return collapsedLines;
    }
}
