/*
 * An EditText for a place name whose right-hand compound drawable opens the text as a search in
 * Google Maps. A long press empties the field.
 */
package com.beldetec.money.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beldetec.money.BaseActivity;

public class LocationBox extends AppCompatEditText implements View.OnClickListener,
        View.OnLongClickListener {
    private final Context context;

    public LocationBox(final Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    public LocationBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        parseAttributes(attrs);
        setupListeners();
    }

    public LocationBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        parseAttributes(attrs);
        setupListeners();
    }

    private void parseAttributes(final AttributeSet attrs) {}

    private void setupListeners() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // A right-hand compound drawable must be set, because its bounds are read
                        // on every down and up event. With width 400 and a 48px drawable, touches
                        // at x >= 352 count as hits.
                        if (motionEvent.getX() >= (view.getWidth() -
                                ((LocationBox) view).getCompoundDrawables()[2].getBounds().width())) {
                            // if touched on the right-hand drawable
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                // Maps opens only on ACTION_UP, but ACTION_DOWN on the drawable is
                                // consumed too, so the editor does not take focus or move the
                                // cursor for that tap.
                                openInMaps();
                            }
                            return true;
                        }
                    // A down or up event off the drawable falls through to here and returns false,
                    // so normal text editing handles it.
                    default:
                        break;
                }
                return false;
            }
        });
        setOnLongClickListener(this);
    }

    private void openInMaps() {
        if (!"".equals(getTextValue())) {
            try {
                // The whole text becomes the query of a geo URI centered at 0,0, so Maps searches
                // for it rather than showing fixed coordinates.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + getTextValue());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limiting the intent to the Google Maps package means startActivity throws
                // ActivityNotFoundException when that app is missing, instead of offering other
                // apps.
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                BaseActivity.showCustomToast(context, "Google Maps not found.", true, false);
            }
        }
    }

    public String getTextValue() {
        return getText().toString();
    }

    @Override
    public void onClick(View view) {}

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the default text-selection menu does not
        // appear after the field is cleared.
        setText("");
        return true;
    }
}
