// Stand-in for the legacy Drive API's MetadataBuffer: the items a query found, in its sort order.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

    /**
     * A plain list that needs no release, unlike Play services' buffer.
     */
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
