/*
 * Shows the sales cart as a confirmation dialog. newInstance puts the document id into the
 * arguments under NS and keeps the host fragment, the SKU price map and the cart list as plain
 * fields; only newInstance sets them, so without it createDialog returns null. createDialog
 * inflates the layout, lets populateCart fill the grid and the total, and then adds buttons:
 * cancel always, clean only for a non-empty cart, and pay only when the id is above zero and the
 * cart is non-empty. Clean calls clearCart on the host and pay calls checkout.
 */
package com.beldetec.money.sales;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.R;
import com.beldetec.money.billing.SkuDetails;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;
import java.util.Map;

public class SaleBuyDialog extends BaseDialogFragment {

	protected View dialogView;
	private SalesFragment host;
	private Map<String, SkuDetails> itemsByCode;
	private ArrayList<CartEntry> cartEntries;


	public static SaleBuyDialog newInstance(SalesFragment context, int docId,
											Map<String, SkuDetails> inventoryDetails,
											ArrayList<CartEntry> cart) {
		SaleBuyDialog f = new SaleBuyDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("NS", docId);

		f.setArguments(args);
		f.host = context;
		f.itemsByCode = inventoryDetails;
		f.cartEntries = cart;
		return f;
	}

	/**
	 * Stores the inflated view in dialogView, which createDialog later hands to the builder, and
	 * adds an icon cell and a title cell to the grid for each entry.
	 */
	private void populateCart(LayoutInflater inflater, View cartDialogView) {
		this.dialogView = cartDialogView;
		View root = this.dialogView.findViewById(R.id.cart_dialog);
		GridLayout items = (GridLayout) root.findViewById(R.id.items);
		items.removeAllViews();

		// Each priced entry replaces cost instead of adding to it. With a null map cost stays
		// 0.00, and a SKU missing from the map gives ERROR unless a later entry is found in the
		// map.
		String cost = "0.00";

		for (CartEntry entry : cartEntries) {
			View v = inflater.inflate(R.layout.sale_cart_grid_icon, items);
			ImageView image = (ImageView) v.findViewById(R.id.item_image);
			image.setImageDrawable(AppUtils.getTintedDrawable(getContext(), entry.getProduct().getIcon()));
			// A quantity badge appears only from two units up.
			if (entry.getQuantity() > 1) {
				SalesFragment.showBadge(getActivity(), image, String.valueOf(entry.getQuantity()));
			}
			View z = inflater.inflate(R.layout.sale_cart_grid_text, items);
			TextView t = (TextView) z.findViewById(R.id.item_text);
			t.setText(getString(entry.getProduct().getTitleRes()));

			SkuDetails det = null;
			if (itemsByCode != null) {
				det = itemsByCode.get(entry.getProduct().getSku());
				if (det != null) {
					cost = SalesFragment.formatPrice(det.getPrice());
				}
				else {
					cost = "ERROR";
				}
			}
		}
		TextView total = (TextView) root.findViewById(R.id.total_sum);
		total.setText(getString(R.string.total_lbl) + " " + cost);
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {

		return createDialog(savedInstanceState);
	}

	public AppCompatDialog createDialog(Bundle savedInstanceState) {
		// without a host there is nothing to report to
		if (this.host == null) {
			return null;
		}

		// Use the Builder class for convenient dialog construction

		int num;
		Bundle b = getArguments();
		// A missing NS reads as 0, which hides the pay button.
		num = b.getInt("NS");

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// Has to run before the builder is made, because setView reads the dialogView that this
		// call sets.
		populateCart(inflater, inflater.inflate(R.layout.dialog_sale_buy, null));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.sale_buy))
				.setView(this.dialogView)

				.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						host.getMainActivity().hapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
						dialog.dismiss();
					}
				});
		if (cartEntries.size() > 0) {
			builder.setNeutralButton(R.string.clean_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					host.getMainActivity().hapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL));
					host.clearCart();
					dialog.dismiss();
				}
			});
		}

		if (num > 0 && cartEntries.size() > 0) {

			builder.setPositiveButton(getString(R.string.pay_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					host.getMainActivity().hapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
					// Unlike cancel and clean, pay does not dismiss the dialog here.
					host.checkout();
				}
			});

		}

		AlertDialog dialog = builder.create();
		setupDialog(dialog);
		return dialog;
	}
}
