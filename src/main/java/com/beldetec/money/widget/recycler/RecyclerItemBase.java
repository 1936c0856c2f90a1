/*
 * A plain row value that carries only its view type, fixed at construction; subclasses add the
 * row's data and inherit Serializable.
 */
package com.beldetec.money.widget.recycler;

import java.io.Serializable;

/**
 * A row of a RecyclerAdapter. Rows come in pairs, a header (view type 1000) followed by its data
 * row, and viewType is the type the adapter reports for the row.
 */
public class RecyclerItemBase implements Serializable {

    public final int viewType;

    public RecyclerItemBase(int viewType) {
        this.viewType = viewType;
    }
}
