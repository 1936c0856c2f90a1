/*
 * Shows the about screen with the app version and five icons that share the app's store link. Four
 * icons pass a package prefix to shareTo, which sends the link as plain text to the first matching
 * installed app. The email icon opens a chooser of mail apps with a prefilled subject and body.
 * The fragment registers for an options menu but clears it, so this screen shows no menu items.
 */
package com.beldetec.money.migration;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;

import java.util.List;

public class Checksums extends BaseFragment implements View.OnClickListener {


    public static String isTrashLearned()
    {
        return "593c8e103d9e3dbb2b2dcbea645edd29ea9b2bd9ba4f46d49e1eabf30efd48321c1a40a6b890b512465a";
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onClick(View v) {
        // Touch handling runs first for every click, whether or not the id matches one of the
        // icons.
        onViewTouched(v);
		if (v.getId() == R.id.facebook) {
			shareTo("com.facebook");
		}else if (v.getId() == R.id.gplus) {
			shareTo("com.google.android.apps.plus");
		}else if (v.getId() == R.id.linkedin) {
			shareTo("com.linkedin.android");
		}else if (v.getId() == R.id.twitter) {
			shareTo("com.twitter.android");
		}else if (v.getId() == R.id.email) {
			// ACTION_SENDTO with a mailto URI and an empty recipient limits the choice to mail
			// apps and leaves the address for the user to fill in.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Handy Money");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Dear Friend, \n\n I've found this application very useful.\n Please check \n" + HandyApplication.storeUrl);
			// The chooser asks the user each time instead of going to a default mail app.
			startActivity(Intent.createChooser(emailIntent, "Share us, please"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before the base class runs, leaving this screen
		// without options.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The version text is the app_version label, a space, then the version name.
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView) view.findViewById(R.id.app_version)).setText(getString(R.string.app_version) + " " + HandyApplication.getVersionName() + "\nRelease by Alex Sample");

		((ImageView) view.findViewById(R.id.facebook)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.twitter)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.email)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.linkedin)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.gplus)).setOnClickListener(this);

		return view;
	}

	// Sends the store link as plain text to the first installed app whose package starts with the given prefix
	private void shareTo(String packageName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, HandyApplication.storeUrl);

		PackageManager pm = getMainActivity().getPackageManager();
		// Lists every activity that accepts a plain-text send, in the order the package manager
		// returns them.
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
			// Package names are lower-cased before the prefix test, so prefixes must be lower
			// case; for example, the prefix com.twitter.android matches a package of exactly that
			// name.
			if ((app.activityInfo.packageName.toLowerCase()).startsWith(packageName)) {
				shareIntent.setPackage(app.activityInfo.packageName);
				startActivity(shareIntent);
				// Stops at the first match; if nothing matches, the loop ends and nothing is
				// shared or shown to the user.
				break;
			}
		}
	}
}
