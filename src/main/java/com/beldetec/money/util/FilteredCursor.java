package com.beldetec.money.util;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.beldetec.money.PinLockActivity;

import java.util.regex.Pattern;

/**
 * Database Cursor filtered by the given text.
 *
 */
public class FilteredCursor extends CursorWrapper {

    /** Size of the matched cursor */
    private int count = 0;

    /** Current position on match cursor */
    private int position = 0;

    /** Matched item positions */
    private final int[] matchedRows;

    /**
     * Creates a filtered cursor based on the original one.
     *
     * @param cursor     - original cursor
     * @param text       - filter text
     * @param filterPosition - position of the column in the cursor
     */
    public FilteredCursor(final Cursor cursor, final String text, final int filterPosition) {
        super(cursor);

        // The pattern starts with ".*" and every kept term appends itself plus ".*". For example
        // "ab cd" gives ".*AB.*CD.*" in word mode and ".*A.*B.*C.*D.*" in letter mode, so the
        // terms must appear in that order.
        final StringBuilder regText = new StringBuilder();
        regText.append(".*");

        final SharedPreferences preferences = PinLockActivity.getDefaultPrefs();
        // Preference "I14", true by default, selects word mode over letter mode.
        final boolean isDigits = preferences.getBoolean("I14", true);

        if (isDigits) {
            // match whole words of the filter text in order
            final String[] filterTerms = text.replaceAll("[^\\w\\s\\-_]", "").trim().toUpperCase().split(" ");

            for (final String filterTerm : filterTerms) {
                final String filterSymbol = filterTerm.trim();

                if (!" ".equals(filterSymbol) && !"".equals(filterSymbol)) {
                    regText.append(filterSymbol);
                    regText.append(".*");
                }
            }
        } else {
            // match single letters and digits of the filter text in order
            final String[] filterTerms = text.replaceAll("[^\\w\\s\\-_]", "").toUpperCase().split("");

            for (final String filterTerm : filterTerms) {
                if (!" ".equals(filterTerm) && !"".equals(filterTerm) && Character.isLetterOrDigit(filterTerm.charAt(0))) {
                    regText.append(filterTerm);
                    regText.append(".*");
                }
            }
        }

        final String regex = regText.toString();
        if (!"".equals(regex)) {
            final Pattern filterPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

            // matchedRows is sized for every underlying row, but after the scan only the first
            // count entries are valid.
            count = super.getCount();
            matchedRows = new int[count];

            for (int i = 0; i < count; i++) {
                super.moveToPosition(i);

                // The column value is upper-cased and the pattern is case-insensitive, so letter
                // case never affects a match.
                if (filterPattern.matcher(getString(filterPosition).toUpperCase()).find()) {
                    matchedRows[position++] = i;
                }
            }

            // During the scan, position served as the write index into matchedRows; its final
            // value is the number of matches. It is then reset to -1, before the first match.
            count = position;
            position = -1;
            super.moveToFirst();
        } else {
            count = super.getCount();
            matchedRows = new int[count];

            for (int i = 0; i < count; i++) {
                matchedRows[i] = i;
            }
            position = -1;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean move(final int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(count - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPosition(final int newPosition) {
        // Make sure position isn't past the end of the cursor
        if (newPosition < count && newPosition >= 0 && super.moveToPosition(matchedRows[newPosition])) {
            position = newPosition;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

}
