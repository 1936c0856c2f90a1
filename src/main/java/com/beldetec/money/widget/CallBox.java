/*
 * Turns a text field into a phone-number box. Each constructor installs a touch listener. That
 * listener treats a tap on the right compound drawable as a request to open the dialer with the
 * field's text. A long press empties the field.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CallBox extends EditText
	implements View.OnClickListener, View.OnLongClickListener
{
	private final Context context;

	public CallBox(Context context) {
		super(context);
		this.context = context;
		this.initTouchListener();
	}

	public CallBox(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		this.applyAttributes(attrs);
		this.initTouchListener();
	}

	public CallBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.applyAttributes(attrs);
		this.initTouchListener();
	}
	private void initTouchListener(){
		this.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only press and release are examined. Any other action returns false, so the
				// field keeps its normal handling of moves and cancels.
				if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP){
					return false;
				}
				// width of the right compound drawable
				final int drawableWidth = ((CallBox)v).getCompoundDrawables()[2].getBounds().width();
				// Hit test against the drawable's strip at the right edge: with a width of 400 and
				// a drawable width of 48, any x from 352 up counts. The press is consumed as well,
				// so the matching release reaches this listener.
				if(event.getX() >= (v.getWidth() - drawableWidth)){
					if(event.getAction() == MotionEvent.ACTION_UP){
						dialNumber();
					}
					return true;
				}
				return false;
			}

		});
		this.setOnLongClickListener(this);
	}
	private void applyAttributes(AttributeSet attrs){}

	@Override
	public void onClick(View v){
	}

	@Override
	public boolean onLongClick(View v) {
        this.setText("");
		return true;
	}

	private void dialNumber(){
        // With empty text no dialer is opened.
        if(!"".equals(this.getTextValue())) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + this.getTextValue()));
            context.startActivity(dialIntent);
        }
	}

    public String getTextValue(){
        return this.getText().toString();
    }
}
