/*
 * Binds one editable goods line and keeps its quantity, price, discount and sum consistent as the
 * user types. Each box writes into the bound PurchaseNode: goodsName holds the quantity,
 * accountName the price, projectName the discount, partyName the sum, and amount with currencyName
 * the chosen goods. The flags checked, hidden and expanded record that quantity, price or sum was
 * typed. applyTypedSum uses them to decide whether a typed sum changes the price or the quantity.
 * Every change ends in refreshRow, which after a short delay recalculates if asked, updates the
 * fragment's total and redraws the row.
 */
package com.beldetec.money.purchase;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.recycler.RecyclerViewHolder;

import java.math.BigDecimal;

public class ExchangeRowHolder extends RecyclerViewHolder {

	/**
	 * Reads the adapter position at call time, so listeners use the row's current place rather
	 * than the one it was bound at.
	 */
	private int getRowPosition() {
		return getRowHolder().getAdapterPosition();
	}

	final SelectBox goodsBox; // Наименование
	final CalculatorBox qtyBox; // Количество
	final CalculatorBox priceBox; // Цена
	final CalculatorBox discountBox; // Скидка
	final CalculatorBox sumBox; // Сумма
	final LinearLayout qtySmartBox; // quantity smart box
	final LinearLayout priceSmartBox; // price smart box
	final LinearLayout discountSmartBox; // discount smart box
	final ImageView addRowIcon;

	final ExchangeRowAdapter adapter;

	public ExchangeRowHolder(ExchangeRowAdapter adapter, View view) {
		super(view);

		this.adapter = adapter;
		
		goodsBox = (SelectBox) view.findViewById(R.id.goods);
		qtyBox = (CalculatorBox) view.findViewById(R.id.qty);
		discountBox = (CalculatorBox) view.findViewById(R.id.discount);
		priceBox = (CalculatorBox) view.findViewById(R.id.price);
		sumBox = (CalculatorBox) view.findViewById(R.id.sum);
		qtySmartBox = (LinearLayout) view.findViewById(R.id.qty_smart_box);
		priceSmartBox = (LinearLayout) view.findViewById(R.id.price_smart_box);
		discountSmartBox = (LinearLayout) view.findViewById(R.id.discount_smart_box);
		addRowIcon = (ImageView) view.findViewById(R.id.add_new_row_icon);
	}

	/**
	 * The sum is quantity times price, rounded half up to two decimals: 2.5 × 3.333 = 8.3325
	 * becomes 8.33. A zero product only overwrites a sum that is already non-blank, so a blank sum
	 * stays blank.
	 */
	private void recalcSum(final PurchaseNode node) {

		BigDecimal val = MoneyFormat.parseAmountOrZero(node.goodsName);
		BigDecimal price = MoneyFormat.parseAmountOrZero(node.accountName);

		val = val.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (BigDecimal.ZERO.compareTo(val) != 0 || node.partyName != null && !"".equals(node.partyName.trim())) {
			node.partyName = MoneyFormat.formatMoneyAmount(val);
		}
		sumBox.setTextSilently(node.partyName);

	}

	private void refreshRow(final PurchaseNode node, final int position, final boolean recalcSum) {
		// The work is posted 300 ms later on a Handler of the current thread. The caller fixes the
		// position before the wait.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (recalcSum) {
					recalcSum(node);
				}
				adapter.fragment.updateTotal();
				adapter.notifyItemRangeChanged(position, 1);
			}
		}, 300);

	}
	
	private ExchangeRowHolder getRowHolder() {
		return this;
	}
	
	/**
	 * Here the quantity and price boxes can only be hidden and the discount box can only be shown.
	 * Both flags come from preferences that the adapter caches, so they stay the same for its
	 * lifetime.
	 */
	public void bind(int position, boolean visibleSumm, boolean visibleDiscount) {

		final PurchaseNode node = adapter.items.get(position);

		if (!visibleSumm) {
			qtySmartBox.setVisibility(View.GONE);
			priceSmartBox.setVisibility(View.GONE);
		}
		if (visibleDiscount) {
			discountSmartBox.setVisibility(View.VISIBLE);
		}
	
		// Text is rewritten only when it differs from the node's value.
		if (!discountBox.getDigitalValue().equals(node.projectName)) {
			discountBox.setTextSilently(node.projectName);
		}

		discountBox.reset();
		discountBox.setCallbackListener(new CalculatorBox.CalculatorCallback() {
			
			@Override
			public void onValueChanged(long id, String oldValue, String newValue) {
				String oldDiscount = node.projectName;
				node.projectName = discountBox.normalizeValue(newValue);
				// Once a price or sum has been typed, a new discount is moved into the sum as old
				// sum plus old discount minus new discount, e.g. 90 + 10 − 15 = 85. applyTypedSum
				// then derives the price from that sum because forcePrice is true.
				if (node.expanded || node.hidden) {
					BigDecimal discount = MoneyFormat.parseAmountOrZero(node.projectName);
					BigDecimal value = MoneyFormat.parseAmountOrZero(node.partyName).add(MoneyFormat.parseAmountOrZero(oldDiscount));
					BigDecimal val = value.subtract(discount);
					String changedSum = MoneyFormat.formatMoneyAmount(val);
					sumBox.setTextSilently(changedSum);
					applyTypedSum(changedSum, node, true);
				}
			}
		});

		discountBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					adapter.fragment.toggleSmartGrid();
				}
			}
		});
		
		discountBox.setCleanListener(new CalculatorBox.CleanListener() {
			
			@Override
			public void onClean(long position) {
				// The "B26" preference is read on every clean, so a change takes effect without
				// rebinding.
				boolean autoSmart = BaseActivity.getDefaultPrefs().getBoolean("B26", false);
				if (autoSmart){
					adapter.fragment.toggleSmartGrid();
				}
			}
		});

		qtyBox.reset();
		if (!qtyBox.getDigitalValue().equals(node.goodsName)) {
			qtyBox.setTextSilently(node.goodsName);
		}
		qtyBox.setCallbackListener(new CalculatorBox.CalculatorCallback(){
			@Override
			public void onValueChanged(long id, String oldValue, String newValue){
				node.goodsName = qtyBox.normalizeValue(newValue);
				// Marks the quantity as typed, which later makes a typed sum change the price
				// rather than the quantity.
				node.checked = true;
				// A quantity change recalculates the sum as quantity times price.
				refreshRow(node, getRowPosition() - 1, true);
			}
		});
		qtyBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					adapter.fragment.toggleSmartGrid();
				}
			}
		});
		qtyBox.setCleanListener(new CalculatorBox.CleanListener() {
			
			@Override
			public void onClean(long position) {
				boolean autoSmart = BaseActivity.getDefaultPrefs().getBoolean("B26", false);
				if (autoSmart){
					adapter.fragment.toggleSmartGrid();
				}
			}
		});

		priceBox.reset();
		if (!priceBox.getDigitalValue().equals(node.accountName)) {
			priceBox.setTextSilently(node.accountName);
		}
		priceBox.setCallbackListener(new CalculatorBox.CalculatorCallback() {
			
			@Override
			public void onValueChanged(long id, String oldValue, String newValue) {
				node.accountName = priceBox.normalizeValue(newValue);
				// Marks the price as typed, which lets later discount changes adjust the sum.
				node.hidden = true;
				refreshRow(node, getRowPosition() - 1, true);
			}
		});
		priceBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					adapter.fragment.toggleSmartGrid();
				}
			}
		});
		priceBox.setCleanListener(new CalculatorBox.CleanListener() {
			
			@Override
			public void onClean(long position) {
				boolean autoSmart = BaseActivity.getDefaultPrefs().getBoolean("B26", false);
				if (autoSmart){
					adapter.fragment.toggleSmartGrid();
				}
			}
		});

		sumBox.reset();
		if (!sumBox.getDigitalValue().equals(node.partyName)) {
			sumBox.setTextSilently(node.partyName);
		}
		sumBox.setCallbackListener(new CalculatorBox.CalculatorCallback() {
			
			@Override
			public void onValueChanged(long id, String oldValue, String newValue) {
				// Marks the sum as typed, which also lets later discount changes adjust it.
				node.expanded = true;
				applyTypedSum(newValue, node, false);
			}
		});
		sumBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					adapter.fragment.toggleSmartGrid();
				}
			}
		});
		
		sumBox.setCleanListener(new CalculatorBox.CleanListener() {
			
			@Override
			public void onClean(long position) {
				boolean autoSmart = BaseActivity.getDefaultPrefs().getBoolean("B26", false);
				if (autoSmart){
					adapter.fragment.toggleSmartGrid();
				}
			}
		});

		goodsBox.setSaveListener(adapter.fragment);

		goodsBox.setEntity(node.amount, node.currencyName);

		goodsBox.setCallbackListener(new SelectBox.EntityChosenListener() {
			
			@Override
			public void onEntityChosen(SelectBox v, long id, Long newEntityId, String entityName, String text) {
				if (newEntityId == null && BaseActivity.getDefaultPrefs().getBoolean("B26", false)){
					adapter.fragment.toggleSmartGrid();
				}
				// personId is cleared whenever the goods change.
				node.amount = newEntityId;
				node.currencyName = entityName;
				node.personId = null;
				// With "I21" on, which is the default, a chosen goods entry fetches its price from
				// the fragment. Clearing the goods resets price, quantity and sum to one.
				if(BaseActivity.getDefaultPrefs().getBoolean("I21", true)){
					if(newEntityId != null){
						node.accountName = adapter.fragment.fetchCategoryName(newEntityId, node);
						priceBox.setTextSilently(node.accountName);
					}
					else{
						node.accountName = "1.00";
						node.goodsName = "1.000";
						node.partyName = "1.00";
						priceBox.setTextSilently(node.accountName);
						sumBox.setTextSilently(node.partyName);
						qtyBox.setTextSilently(node.goodsName);
					}
				}
				// Recalculation here makes the sum follow the new price.
				refreshRow(node, getRowPosition() - 1, true);
			}
		});

		goodsBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					int rowPosition = adapter.fragment.toggleSmartGrid();
					// A result of 1 from toggleSmartGrid triggers another delayed focus request on
					// the goods box.
					if (rowPosition == 1) {
						focusGoods();
					}
				}
			}
		});

		// The flag is one-shot: it is cleared before focusing, so a later rebind does not take
		// focus again.
		if (node.selected) {
			node.selected = false;
			focusGoods();
			adapter.fragment.toggleKeyboard();
		}

		addRowIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.fragment.performHaptic(v);
				adapter.fragment.addEmptyItem();
			}
		});
	}

	private void focusGoods() {
		// Waits 599 ms before making the box focusable in touch mode and requesting focus.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				goodsBox.setFocusableInTouchMode(true);
				goodsBox.setFocusable(true);
				goodsBox.requestFocus();
			}
		}, 599);
	}

	/**
	 * Stores a typed sum and derives the missing factor from it, then redraws the row.
	 */
	public void applyTypedSum(String newValue, PurchaseNode node, boolean forcePrice) {

		node.partyName = sumBox.normalizeValue(newValue);

		BigDecimal val = MoneyFormat.parseAmountOrZero(node.goodsName);
		BigDecimal price = MoneyFormat.parseAmountOrZero(node.accountName);
		BigDecimal sum = MoneyFormat.parseAmountOrZero(node.partyName);

		// val = qty, price = price, sum could be any
		if (BigDecimal.ZERO.compareTo(val) != 0 && (forcePrice || node.checked || BigDecimal.ONE.compareTo(price) == 0 || BigDecimal.ZERO.compareTo(price) == 0)) {
			// The price is derived when the quantity is nonzero and one of these holds: the price
			// is forced, the quantity was typed, or the price is still 1 or 0, such as the one set
			// when goods were cleared. Sum 10 over quantity 3 gives 3.333 before formatting.
			price = sum.divide(val, 3, BigDecimal.ROUND_HALF_UP);
			node.accountName = MoneyFormat.formatMoneyAmount(price);
			priceBox.setTextSilently(node.accountName);
		} else if (BigDecimal.ZERO.compareTo(price) != 0) {
			val = sum.divide(price, 5, BigDecimal.ROUND_HALF_UP);
			node.goodsName = qtyBox.normalizeValue(val.toString());
			qtyBox.setTextSilently(node.goodsName);
		}
		// No recalculation here, because recalcSum would replace the typed sum with quantity times
		// price.
		refreshRow(node, getRowPosition() - 1, false);
	}
}
