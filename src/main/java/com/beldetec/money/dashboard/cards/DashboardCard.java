/*
 * Abstract base for dashboard cards. It holds shared display state (title, icon, items, row views,
 * summary texts) and layout flags that subclasses override. Subclasses supply getCardId and
 * refresh, which fills items and holders for the host to render. Helpers open the journal or a
 * record editor chosen by transaction kind, draw a gradient budget progress bar, report errors,
 * and reset the stored collapsed flag.
 */
package com.beldetec.money.dashboard.cards;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.AvatarGenerator;

import java.util.ArrayList;

public abstract class DashboardCard {

    public boolean enabled = true;
    public boolean collapsed = false;
    public boolean pinned = false;
    public boolean loaded = false;

    public final String title;
    public String subtitle;
    public final int iconRes;
    /**
     * items hold data-only entries, while holders hold ready-built row views. CurrencyRatesCard
     * clears and refills both on each refresh.
     */
    public final ArrayList<CardItem> items = new ArrayList<>();
    public final ArrayList<CardRow> holders = new ArrayList<>();
    public final DashboardFragment host;

    public long rangeStart;
    public long rangeEnd;

    public Spanned summary;
    public String lastUpdateText;
    public String caption;

    public DashboardCard(DashboardFragment host, String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
        this.host = host;

        // getCardId runs during construction, before subclass fields are set, so an override must
        // not depend on them; the shown overrides return constants.
        if (host.isPinned(getCardId()))
            collapsed = true;
    }

    /**
     * The id also serves as the SharedPreferences key in resetCollapsed.
     */
    public abstract String getCardId();

    public abstract void refresh();

    public void buildMenu(Menu menu) {
    }

    public boolean onMenuItemSelected(int id) {

        return false;
    }

    /**
     * By default a card is expandable and collapsible, and every other flag is false; subclasses
     * override only what differs.
     */
    public boolean isExpandable() {
        return true;
    }

    public boolean isCollapsible() {
        return true;
    }

    public boolean isDismissible() {
        return false;
    }

    public boolean hasFooter() {
        return false;
    }

    public boolean isCompact() {
        return false;
    }

    public boolean isFinanceCard() {
        return false;
    }

    public boolean hasHelp() {
        return false;
    }

    public boolean hasBadge() {
        return false;
    }

    /**
     * The default returns 0.
     */
    public int getImageTint(ImageView iconView) {
        return 0;
    }

    //-- Listeners -----------------------------------------------------

    public View.OnClickListener getClickListener() {
        // The default returns no click handler.
        return null;
    }

    public View.OnLongClickListener longClickListener;

    /**
     * The journal filter travels in MoneyRecord fields: targetId is the start, position the end,
     * symbol the purse remote id, purseId the purse row id, and payee the payee name.
     */
    protected void openJournal(long dateFrom, long dateTo, String purseRemoteId, long purseRowId, String payToName) {

        MoneyRecord demoRecord = new MoneyRecord();
        demoRecord.targetId = dateFrom;
        demoRecord.position = dateTo;
        demoRecord.symbol = purseRemoteId;
        demoRecord.purseId = purseRowId;
        demoRecord.payee = payToName;
        demoRecord.isHidden = true;
        host.getMainActivity().openFragment(JournalListFragment.class, true, demoRecord);
    }

    protected void openItem(long rowId, String rowType) {

        // Passes a null sync state through to openRecord.
        openRecord(rowId, rowType, null);
    }

    protected void openRecord(long rowId, String rowType, Boolean isSynced) {

        // A non-positive id or a missing type opens nothing.
        if (rowId <= 0 || rowType == null)
            return;

        MoneyRecord demoRecord = new MoneyRecord();
        demoRecord.id = rowId;
        demoRecord.isSynced = isSynced;

        // The type code is matched against each TransactionKind's code in turn, and a code that
        // matches none opens nothing.
        if (TransactionKind.PURCHASE.getCode().equals(rowType))
            host.getMainActivity().openFragment(PurchaseFragment.class, true, demoRecord);
        else if (TransactionKind.TRANSACTION.getCode().equals(rowType))
            host.getMainActivity().openFragment(TransactionFragment.class, true, demoRecord);
        else if (TransactionKind.TRANSFER.getCode().equals(rowType))
            host.getMainActivity().openFragment(TransferFragment.class, true, demoRecord);
        else if (TransactionKind.EXCHANGE.getCode().equals(rowType))
            host.getMainActivity().openFragment(ExchangeFragment.class, true, demoRecord);
        else if (TransactionKind.PAYMENT_TEMPLATE.getCode().equals(rowType))
            host.getMainActivity().openFragment(OperationTemplateFragment.class, true, demoRecord);
        else if (TransactionKind.DEAL.getCode().equals(rowType))
            host.getMainActivity().openFragment(DealFragment.class, true, demoRecord);
    }

    //-- Item -----------------------------------------------------------

    public static class CardItem {

        public Spanned title;

        public String text;
        public Spanned value;
        public Spanned detail;

        public String note;

        public AvatarGenerator avatar;

        public View.OnClickListener clickListener;
        public View.OnLongClickListener longClickListener;

        public Integer barColor;
        public Integer textColor;
        public Integer backgroundColor;
    }

    public static class CardRow {

        /**
         * Wraps a row view built by a subclass, along with its expanded state and child views.
         */
        public View view;
        public boolean expanded = false;
        public ArrayList<View> childViews = new ArrayList<>();

        public CardRow(View v) {
            view = v;
        }
    }

    public void showBudgetProgress(ProgressBar bar, int percent, final Integer firstColor, final Integer lastColor) {

        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new RectShape());
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {

                // Without an explicit end color, pick the end color that matches the start color
                int schemeB = lastColor == null ? (firstColor != null && firstColor == R.color.budget_start_red ? R.color.budget_end_red : firstColor != null && firstColor == R.color.budget_start_orange ? R.color.budget_end_orange : R.color.budget_end_green) : lastColor;

                // The gradient runs diagonally from (0,0) to (width,height), and a null firstColor
                // starts it at green.
                LinearGradient lg = new LinearGradient(0, 0, width, height,
                        AppUtils.getAppColor(firstColor == null ? R.color.budget_start_green : firstColor),
                        AppUtils.getAppColor(schemeB),
                        Shader.TileMode.REPEAT);
                return lg;
            }
        });
        // The horizontal ClipDrawable from the start edge shows only the share of the gradient
        // that matches the progress level.
        bar.setProgressDrawable(new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL));
        // Setting 0 first forces a level update on the new drawable, because ProgressBar ignores
        // setting the value it already has.
        bar.setProgress(0);
        bar.setProgress(percent);
    }

    protected void reportError(Exception e) {

        // On an emulator only the stack trace is printed; on a device the error is logged to the
        // database under "DASHBOARD" and an error dialog is shown.
        if (HandyApplication.isEmulator())
            e.printStackTrace();
        else {
            BaseActivity.logErrorToDatabase(host.getMainActivity(), e, "DASHBOARD");
            host.getMainActivity().showErrorDialog();
        }
    }

    public void resetCollapsed() {
        // Stores false under the card id in the default preferences, written asynchronously by
        // apply.
        BaseActivity.getDefaultPrefs().edit().putBoolean(getCardId(), false).apply();
    }
}
