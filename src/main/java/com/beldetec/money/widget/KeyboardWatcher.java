/*
 * Reports whether the soft keyboard is shown by comparing a watched view's height with the height
 * of its window root after layouts settle. watch registers a global layout listener that, unless
 * paused, cancels any pending check on the shared handler and posts a new one 300 ms later.
 * checkKeyboard then calls the listener with true or false on every check, not only when the state
 * changes. The listener is read at check time, so setListener may be called before or after watch.
 */
package com.beldetec.money.widget;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardWatcher {
    private final Handler handler = new Handler();
    private View watchedView;
    private KeyboardListener listener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean paused = false;
    private final Runnable layoutCheck = new Runnable() {
        public void run() {
            checkKeyboard(watchedView);
        }
    };

    private void checkKeyboard(View rootView) {
        int rootRootHeight = 0;
        if (rootView.getRootView() instanceof FrameLayout) {
            rootRootHeight = rootView.getRootView().getHeight();
        } else {
            rootRootHeight = rootView.getRootView().getRootView().getHeight();
        }
        int contentViewHeight = rootView.getHeight();

        // The keyboard is considered shown when it covers more than 35% of the root height
        int heightDiff = rootRootHeight - contentViewHeight;
        // Example: a root of 1920 px and a content height of 1000 px leave a gap of 920. That is
        // above 0.35 × 1920 = 672, so the keyboard is reported as showing.
        if (heightDiff > 0.35 * rootRootHeight) {
            if (listener != null) {
                listener.onKeyboardToggled(true);
            }
        } else {
            if (listener != null) {
                listener.onKeyboardToggled(false);
            }
        }
    }

    public KeyboardWatcher watch(final View view) {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (paused) return;
                watchedView = view;
                handler.removeCallbacks(layoutCheck);
                // Clearing all callbacks and messages also drops anything else posted to this
                // handler, which leaves at most one pending check.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(layoutCheck, 300);
            }
        };
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        return this;
    }

    public KeyboardWatcher setListener(KeyboardListener listener) {
        this.listener = listener;
        return this;
    }

    public void pause() {
        paused = true;
    }

    public void watchFragment(android.support.v4.app.Fragment fragment) {
        watch(fragment.getView());
    }

    public void resume() {
        paused = false;
    }

    public void unwatchFragment(android.support.v4.app.Fragment fragment) {
        View view = fragment.getView();
        if (view != null) {
            // Removes the listener stored by the latest watch call. With no fragment view, nothing
            // is removed.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public interface KeyboardListener {
        void onKeyboardToggled(boolean showing);
    }
}
