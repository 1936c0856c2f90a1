package com.beldetec.money.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * EmailBox, derived from EditText with functionality specially tailored for displaying an email address.
 */

public class EmailBox extends AppCompatEditText implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public EmailBox(Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public EmailBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        readAttributes(attrs);
        setupListeners();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply {@code R.attr.buttonStyle} for <var>defStyleAttr</var>; this
     * allows the theme's button style to modify all of the base view
     * attributes (in particular its background) as well as the Button class's
     * attributes.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public EmailBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        readAttributes(attrs);
        setupListeners();
    }

    private void readAttributes(AttributeSet attrs) {
    }

    /**
     * Do the initialization of the various listeners we need
     */
    private void setupListeners() {
        // Down and up inside the right-hand drawable area are both consumed. The email is composed
        // once, on up.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()==MotionEvent.ACTION_DOWN
                        || event.getAction()==MotionEvent.ACTION_UP){
                    if(event.getX()>=(v.getWidth()-((EmailBox)v).getCompoundDrawables()[2].getBounds().width())){

                        if(event.getAction()==MotionEvent.ACTION_UP) {
                            composeEmail();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        setOnLongClickListener(EmailBox.this);
    }

    /**
     * Does nothing when the field is empty. Otherwise it opens a chooser for a mailto intent
     * addressed to the field's text, with a preset subject and body.
     */
    private void composeEmail() {
        if (!"".equals(getTextValue())) {
            // Uri.fromParts encodes the address as the scheme-specific part.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getTextValue(), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Question");
            intent.putExtra(Intent.EXTRA_TEXT, "Hello, \n ");
            context.startActivity(Intent.createChooser(intent, "Message"));
        }
    }

    /**
     * @return the current text of the field
     */
    public String getTextValue() {
        return this.getText().toString();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onLongClick(View view) {
        // Long press clears the field. Returning true consumes it, so the default long-press
        // handling does not run.
        setText("");

        return true;
    }
}
