package com.beldetec.money.util;

/**
 * One icon of the icon picker grid.
 */
public class IconItem {

    /** Drawable resource of the icon */
    public int imageRes;

    /** Icon name, reported to the host when the icon is picked */
    public String name;

    /** Tint the icon with the theme's image tint colour */
    public boolean tinted;
}
