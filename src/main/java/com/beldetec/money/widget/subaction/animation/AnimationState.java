/*
 * Names the two directions an item animation can run in.
 */
package com.beldetec.money.widget.subaction.animation;

/**
 * Which way an item of a FabMenu is animated: out of the main button or back into it.
 */
public enum AnimationState {
    OPENING, CLOSING
}
