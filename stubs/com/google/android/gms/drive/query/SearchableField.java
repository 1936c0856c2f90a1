// Stand-in for the legacy Drive API's SearchableField: the metadata fields a Filter may test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField<T> {

    /**
     * Only three fields exist in this stub; the real class also lets queries test STARRED, PARENTS
     * and MODIFIED_DATE.
     */
    public static final SearchableField<String> TITLE = new SearchableField<>();
    public static final SearchableField<String> MIME_TYPE = new SearchableField<>();
    public static final SearchableField<Boolean> TRASHED = new SearchableField<>();

    private SearchableField() {
    }

    Object valueOf(Metadata metadata) {
        if (this == TITLE) {
            return metadata.getTitle();
        }
        if (this == MIME_TYPE) {
            return metadata.getMimeType();
        }
        return metadata.isTrashed();
    }
}
