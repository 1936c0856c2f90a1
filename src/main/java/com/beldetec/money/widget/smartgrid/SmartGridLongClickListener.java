/*
 * Starts a platform drag of the handle's parent view, with an empty clip and the box itself as
 * both shadow and local state. The handle must sit directly inside the box.
 */
package com.beldetec.money.widget.smartgrid;

import android.content.ClipData;
import android.view.View;

/**
 * Set on the move handle of a smart grid box: a long press starts dragging the whole box. The box
 * travels as the drag's local state, which SmartGridDragListener reads.
 */
public class SmartGridLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View handle) {
        View box = (View) handle.getParent();
        box.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(box), box, 0);
        return true;
    }
}
