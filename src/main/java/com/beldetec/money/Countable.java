/*
 * Declares two queries for implementers: whether enabled, and their count.
 */
package com.beldetec.money;

public interface Countable {
    boolean isEnabled();
    int getCount();
}
