package com.beldetec.money.util;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Collapse status bar util.
 */
public final class StatusBarUtils {

	/**
	 * Collapsing the status bar.
	 * 
	 * @param context - the UI context to use
	 */
	public static void collapseStatusBar(final Context context) {
		try {

			// StatusBarManager is reached through reflection; the method was renamed at API 17, so
			// the name depends on the running version. Any failure is only printed, so the call
			// can do nothing.
			final Object statusBarService = context.getSystemService("statusbar");
			final Class<?> statusBar = Class.forName("android.app.StatusBarManager");

			Method collapse;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				collapse = statusBar.getMethod("collapsePanels");
			} else {
				collapse = statusBar.getMethod("collapse");
			}

			collapse.invoke(statusBarService);

		} catch (final Exception ex) {

			ex.printStackTrace();
		}

	}
}
