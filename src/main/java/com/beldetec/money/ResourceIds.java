/*
 * Gives names to the generated styleable arrays that custom views read their attributes from by
 * index. The fields are aliases rather than separate lists. SELECT_BOX and textBoxAttrs are the
 * same R.styleable.SelectBox array, and ExpandableTextView and fileBoxAttrs are the same
 * R.styleable.ExpandableTextView array. So the indices noted beside one name of a pair hold for
 * the other too.
 */
package com.beldetec.money;

/**
 * Attribute sets of the custom views, read by index (see res/values/attrs.xml for the order).
 */
public class ResourceIds {

    public static class Styleable {
        // SelectBox attributes: 1 readOnly, 6 limitedSearch, 9 multiSelect, 10 exchangeFilter, 12 sortByTypeFilter, 15 parentViewId, 16 dialogTitle, 18 tableName, 20 validateOnFocusLoss
        public static final int[] SELECT_BOX = R.styleable.SelectBox;
        // TextBox and CommentBox share the SelectBox list: 18 tableName
        public static final int[] textBoxAttrs = R.styleable.SelectBox;
    }

    public static class ExpandableTextStyleable {
        // ExpandableTextView attributes: 7 collapsedLines
        public static final int[] ExpandableTextView = R.styleable.ExpandableTextView;
        // FileBox shares the ExpandableTextView list: 3 fileMask, 11 folderOnly
        public static final int[] fileBoxAttrs = R.styleable.ExpandableTextView;
    }
}
