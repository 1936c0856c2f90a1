// Stand-in for the legacy Drive API's SortableField (the one field the app sorts by).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SortableField {

    /**
     * Only MODIFIED_DATE exists in this stub; the real class has more sortable fields.
     */
    public static final SortableField MODIFIED_DATE = new SortableField();

    private SortableField() {
    }

    Comparable<?> valueOf(Metadata metadata) {
        return metadata.getModifiedDate();
    }
}
