/*
 * Feeds a RecyclerView with dashboard cards kept in the adapter's own list. Each holder is
 * inflated from one card layout and refilled from its card on every bind. Before each bind,
 * applyPendingUpdates reads static refresh flags on DashboardFragment, which are raised at a day
 * change or by other code, and marks the matching cards. bindCard then calls refresh once for each
 * marked card. The popup menu, drag handle, expand toggle and action icon on each card call back
 * into the fragment or the card. Drag moves swap list entries and save the new order of card ids
 * to the default preferences, while dismissals remove the entry and notify the view.
 */
package com.beldetec.money.dashboard;

import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.cards.DashboardCard;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class DashboardAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    /**
     * The constructor copies the caller's cards into this list, so swaps and removals here leave
     * the caller's list unchanged. getItems hands out this same list.
     */
    private final ArrayList<DashboardCard> cards = new ArrayList<>();
    private final DashboardFragment fragment;
    private final DragStartListener dragHelper;
    /**
     * Start-of-day value from the last checkDayChanged call. Zero means no check has run yet, so
     * the first call records the day without raising any flag.
     */
    private long lastCheckedDay = 0;

    /**
     * Caches the views of one dashboard_card layout. bindCard treats the children of visibleBox as
     * item rows, and the hidden-row loop reads the first three of them without a null check.
     */
    public class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView quote;
        final TextView author;
        final TextView details;
        final ImageView icon;
        final ImageView menuIcon;
        final ImageView showDetails;
        final ImageView actionIcon;
        final LinearLayout visibleBox;
        final LinearLayout hiddenBox;
        final View footer;
        public CardHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.card_image);
            title = v.findViewById(R.id.card_title);
            menuIcon = v.findViewById(R.id.menu_icon);
            actionIcon =  v.findViewById(R.id.action_icon);
            quote =  v.findViewById(R.id.quote);
            author =  v.findViewById(R.id.author);
            details =  v.findViewById(R.id.card_details);
            visibleBox =  v.findViewById(R.id.visible_box);
            hiddenBox =  v.findViewById(R.id.hidden_box);
            showDetails =  v.findViewById(R.id.show_details);
            footer = v.findViewById(R.id.footer);
        }
    }

    /**
     * The drag starts on ACTION_DOWN, so a press on the icon begins moving the card at once.
     * Because that event is consumed, the icon never sees the rest of the gesture as a click. Any
     * other action returns false.
     */
    private void bindDragHandle(final CardHolder holder) {
        holder.icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (android.support.v4.view.MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    dragHelper.onStartDrag(holder);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The popup is rebuilt on every tap so its entries match the card's current pinned and starred
     * state in the fragment.
     */
    private void bindMenu(final CardHolder holder, final DashboardCard card) {
        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.getMainActivity().hapticFeedback(view);
                PopupMenu popup = new PopupMenu(fragment.getContext(), view);
                card.buildMenu(popup.getMenu());
                Menu menu = popup.getMenu();
                // The card adds its own entries first. If it added any, the shared entries go into
                // a submenu so the two groups stay apart; if it added none, they go straight into
                // the top-level menu.
                if (menu.size() > 0) menu = popup.getMenu().addSubMenu(fragment.getString(R.string.popup_general));
                menu.add(Menu.NONE, R.id.dash_card_refresh, 0, fragment.getString(R.string.popup_refresh));
                menu.add(Menu.NONE, R.id.dash_card_hide, 0, fragment.getString(R.string.popup_hide));
                menu.add(Menu.NONE, R.id.dash_card_remove, 0, fragment.getString(R.string.popup_remove));
                // Only one pin entry is offered, matching the current state. A pinned card offers
                // collapse-on-start, and an unpinned card offers expand-on-start.
                if (fragment.isPinned(card.getCardId())) {
                    menu.add(Menu.NONE, R.id.dash_card_collapse_on_start, 0, fragment.getString(R.string.popup_collapse_on_start));
                } else {
                    menu.add(Menu.NONE, R.id.dash_card_expand_on_start, 0, fragment.getString(R.string.popup_expand_on_start));
                }
                if (card.isExpandable()) {
                    // Mapping is reversed from the labels: a starred card offers
                    // show-total-on-expand, and choosing it removes the star.
                    if (fragment.isStarred(card.getCardId())) {
                        menu.add(Menu.NONE, R.id.dash_card_show_total_on_expand, 0, fragment.getString(R.string.popup_show_total_on_expand));
                    } else {
                        menu.add(Menu.NONE, R.id.dash_card_hide_total_on_expand, 0, fragment.getString(R.string.popup_hide_total_on_expand));
                    }
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        fragment.getMainActivity().hapticFeedback(item.getActionView());
                        if (item.getItemId() == R.id.dash_card_refresh) {
                            fragment.markChanged(card);
                        } else if (item.getItemId() == R.id.dash_card_hide) {
                            // Hide drops the card from this adapter's list at its current index.
                            // Nothing is saved, so the card's list membership does not outlive
                            // this adapter.
                            onItemDismiss(cards.indexOf(card));
                        } else if (item.getItemId() == R.id.dash_card_show_total_on_expand) {
                            fragment.removeStarred(card);
                        } else if (item.getItemId() == R.id.dash_card_hide_total_on_expand) {
                            fragment.addStarred(card);
                        } else if (item.getItemId() == R.id.dash_card_collapse_on_start) {
                            fragment.removePinned(card);
                        } else if (item.getItemId() == R.id.dash_card_expand_on_start) {
                            fragment.addPinned(card);
                        } else if (item.getItemId() == R.id.dash_card_remove) {
                            onItemDismiss(cards.indexOf(card));
                            // Remove also calls resetCollapsed on the card, which hide does not.
                            card.resetCollapsed();
                        } else {
                            // Ids not handled here go to the card, and its boolean becomes the
                            // listener's return value.
                            return card.onMenuItemSelected(item.getItemId());
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    // When the day has changed since the last check, every refresh flag is raised
    private boolean checkDayChanged() {
        // Normalised through AppUtils.startOfDay, so any two times that map to the same value
        // count as the same day.
        long currentDay = AppUtils.startOfDay(System.currentTimeMillis());
        if (lastCheckedDay > 0 && lastCheckedDay != currentDay) {
            DashboardFragment.refreshTasks =
                    DashboardFragment.refreshTransfers =
                            DashboardFragment.refreshOnShow =
                                    DashboardFragment.refreshPayments =
                                            DashboardFragment.refreshOnResume =
                                                    DashboardFragment.refreshAll = true;
            lastCheckedDay = currentDay;
            return true;
        }
        lastCheckedDay = currentDay;
        // If the day has not changed, this reports whether other code has already raised any flag.
        // The flags are not changed here.
        return DashboardFragment.refreshTasks ||
                DashboardFragment.refreshOnResume ||
                DashboardFragment.refreshAll ||
                DashboardFragment.refreshTransfers ||
                DashboardFragment.refreshPayments ||
                DashboardFragment.refreshOnShow;
    }

    /**
     * Each raised flag enables every card that passes its own predicate. A card matched by several
     * flags is simply enabled once. All six flags are cleared after the loop, so each raise is
     * applied once, to the cards in the list at that moment.
     */
    private void applyPendingUpdates() {
        if (checkDayChanged()) {
            for (DashboardCard card : getItems()) {
                if (DashboardFragment.refreshTasks) if (card.isCompact()) card.enabled = true;
                if (DashboardFragment.refreshOnShow) if (card.hasBadge()) card.enabled = true;
                if (DashboardFragment.refreshTransfers) if (card.hasHelp()) card.enabled = true;
                if (DashboardFragment.refreshOnResume)
                    if (card.isDismissible()) card.enabled = true;
                if (DashboardFragment.refreshPayments) if (card.isFinanceCard()) card.enabled = true;
                if (DashboardFragment.refreshAll) if (card.hasFooter()) card.enabled = true;
            }
            DashboardFragment.refreshTasks = false;
            DashboardFragment.refreshTransfers = false;
            DashboardFragment.refreshOnShow = false;
            DashboardFragment.refreshPayments = false;
            DashboardFragment.refreshOnResume = false;
            DashboardFragment.refreshAll = false;
        }
    }

    public DashboardCard getItem(int position) {
        return cards.get(position);
    }

    /**
     * Every card shares one layout, so the second argument (the view type, named position here) is
     * ignored.
     */
    public CardHolder createCardHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_card, parent, false);
        return new CardHolder(v);
    }

    /**
     * Returns the live list, not a copy. Changes made through it send no notify calls to the
     * RecyclerView.
     */
    public ArrayList<DashboardCard> getItems() {
        return cards;
    }

    /**
     * After a 400 ms delay, scrolls the list so the card's bottom clears the floating menu button.
     * fabPos turns the menu icon's top into list coordinates by subtracting the tops of the list
     * and of its four nearest ancestors. The result depends on that exact nesting.
     */
    public void scrollToCard(final CardView card) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int bottomPos = card.getBottom();
                int fabPos = fragment.fabMenu.getTop() + fragment.fabMenu.getMenuIconView().getTop()
                        - (
                        fragment.recyclerView.getTop() +
                                ((View) fragment.recyclerView.getParent()).getTop() +
                                ((View) fragment.recyclerView.getParent().getParent()).getTop() +
                                ((View) fragment.recyclerView.getParent().getParent().getParent()).getTop() +
                                ((View) fragment.recyclerView.getParent().getParent().getParent().getParent()).getTop()
                );
                // Scrolls only when the card reaches below the button. The distance is capped by
                // the card's top, so the header stops at the top of the list. For example, bottom
                // 900, fabPos 700 and top 150 give a scroll of 150, not 200. A top of 0 or less
                // gives no scroll.
                if (bottomPos > fabPos) {
                    int topPos = card.getTop();
                    if (topPos > 0)
                        fragment.recyclerView.smoothScrollBy(0, Math.min(bottomPos - fabPos, topPos));
                }
            }
        }, 400);
    }

    /**
     * Applies pending refresh flags, then refreshes the card if it was marked. Next it fills the
     * header, summary, item rows, hidden detail box, menu and action icon. Last, it performs any
     * scroll requested by the previous toggle. Each view is reset on every branch because holders
     * are recycled between cards.
     */
    public void bindCard(final CardHolder holder, final int position) {
        applyPendingUpdates();

        final DashboardCard card = getItem(position);
        // enabled is a one-shot refresh request. Clearing it right after refresh means a rebind
        // without a new request shows the existing data.
        if (card.enabled) {
            card.refresh();
            card.enabled = false;
        }

        if (card.isCollapsible()) {
            holder.hiddenBox.setPadding(0, AppUtils.dpToPx(8), 0, 0);
        } else {
            holder.hiddenBox.setPadding(0, 0, 0, 0);
        }

        holder.title.setText(card.title);
        holder.icon.setImageResource(card.iconRes);

        // A null or empty update text hides the details line entirely.
        if (card.lastUpdateText != null && !"".equals(card.lastUpdateText)) {
            holder.details.setVisibility(View.VISIBLE);
            holder.details.setText(card.lastUpdateText);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        if (card.summary != null) {
            holder.quote.setVisibility(View.VISIBLE);
            holder.quote.setText(card.summary);
            holder.quote.setOnLongClickListener(card.longClickListener);
            holder.author.setVisibility(View.VISIBLE);
            // The trim is used only for the check. A blank or whitespace-only subtitle hides the
            // author line, and any other subtitle is shown as given.
            if (card.subtitle != null && !"".equals(card.subtitle.trim())) {
                holder.author.setText(card.subtitle);
                holder.author.setVisibility(View.VISIBLE);
            } else {
                holder.author.setVisibility(View.GONE);
            }
        } else {
            holder.quote.setOnLongClickListener(null);
            holder.quote.setVisibility(View.GONE);
            holder.author.setVisibility(View.GONE);
        }
        // A card with neither summary nor items reuses the quote view for the empty-list message.
        // The else branch above has already cleared its long-click.
        if (card.summary == null && card.items.size() == 0) {
            holder.quote.setVisibility(View.VISIBLE);
            holder.quote.setText(fragment.getString(R.string.empty_list));
        }

        for (int i = 0; i < card.items.size(); i++) {
            // Items beyond the number of rows visibleBox holds are skipped rather than failing.
            final RelativeLayout itemRow = (RelativeLayout) holder.visibleBox.getChildAt(i);
            if (itemRow == null) continue;

            itemRow.setTag(card.items.get(i).note);
            itemRow.setVisibility(View.VISIBLE);

            DashboardCard.CardItem item = card.items.get(i);

            // The row layout fixes the child order: 0 is the title, 1 the value, 2 the detail and
            // 4 the click target. Index 3 is not touched here.
            final TextView title = (TextView) itemRow.getChildAt(0);
            // The icon and padding are cleared first, so a recycled row never keeps the avatar of
            // an earlier item.
            title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            title.setCompoundDrawablePadding(0);
            if (item.title != null) {
                title.setText(item.title);
                if (item.avatar != null) {
                    title.setCompoundDrawablesWithIntrinsicBounds(item.avatar, null, null, null);
                    title.setCompoundDrawablePadding(AppUtils.dpToPx(4));
                }
            } else {
                title.setText(item.text);
            }

            if (item.value != null) {
                ((TextView) itemRow.getChildAt(1)).setText(item.value);
                itemRow.getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                itemRow.getChildAt(1).setVisibility(View.GONE);
            }

            if (item.detail != null) {
                ((TextView) itemRow.getChildAt(2)).setText(item.detail);
                itemRow.getChildAt(2).setVisibility(View.VISIBLE);
            } else {
                itemRow.getChildAt(2).setVisibility(View.GONE);
            }

            // The align-to-end rule on the value is removed while the click target is shown and
            // added back when it is hidden. Recycled rows keep whichever rule was set last.
            if (item.clickListener != null) {
                itemRow.getChildAt(4).setOnClickListener(item.clickListener);
                itemRow.getChildAt(4).setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) itemRow.getChildAt(1).getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                ((RelativeLayout.LayoutParams) itemRow.getChildAt(1).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END);
                itemRow.getChildAt(4).setVisibility(View.GONE);
            }

            itemRow.setOnLongClickListener(item.longClickListener);

            final ProgressBar mProgress = itemRow.findViewById(R.id.budget_progress_visible_box);
            // barColor is boxed. A null value, or any value not above zero, hides the progress
            // bar.
            if (item.barColor != null && item.barColor > 0) {
                mProgress.setVisibility(View.VISIBLE);
                card.showBudgetProgress(mProgress, item.barColor, item.backgroundColor, item.textColor);
            } else {
                mProgress.setVisibility(View.GONE);
            }
        }

        // Hides rows left from an earlier bind, up to the third. For example, a card with one item
        // hides rows 1 and 2.
        for (int i = card.items.size(); i < 3; i++) {
            RelativeLayout itemRow = (RelativeLayout) holder.visibleBox.getChildAt(i);
            itemRow.setVisibility(View.GONE);
            itemRow.setOnLongClickListener(null);
        }

        // The item rows are hidden only when collapsed is set and the fragment lists the card as
        // starred. The hidden box may still show on its own.
        if (card.collapsed && fragment.isStarred(card.getCardId())) {
            holder.visibleBox.setVisibility(View.GONE);
        } else {
            holder.visibleBox.setVisibility(View.VISIBLE);
        }

        if (card.holders != null && card.holders.size() > 0) {

            // When collapsed is true the detail rows are shown. Each row view is first detached
            // from any earlier parent, because a View can have only one parent and addView throws
            // otherwise.
            if (card.collapsed) {
                holder.hiddenBox.removeAllViews();
                for (DashboardCard.CardRow info : card.holders) {
                    if (info.view.getParent() != null)
                        ((ViewGroup) info.view.getParent()).removeView(info.view);
                    holder.hiddenBox.addView(info.view);
                }
                holder.hiddenBox.setVisibility(View.VISIBLE);
                holder.showDetails.setImageResource(R.drawable.show_details_up);
            } else {
                holder.hiddenBox.removeAllViews();
                holder.hiddenBox.setVisibility(View.GONE);
                holder.showDetails.setImageResource(R.drawable.show_details_down);
            }

            holder.footer.setVisibility(View.GONE);
            holder.showDetails.setVisibility(View.VISIBLE);
            // The listener looks the card up again by adapter position instead of using the
            // captured one, so it acts on whatever card the recycled holder now shows. Setting
            // collapsed marks pinned, and clearing it marks loaded. The rebind from
            // notifyItemChanged then uses these flags to scroll.
            holder.showDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.getMainActivity().hapticFeedback(v);
                    int position = holder.getAdapterPosition();

                    DashboardCard card = getItem(position);
                    card.collapsed = !card.collapsed;
                    if (card.collapsed) {
                        card.pinned = true;
                    } else {
                        card.loaded = true;
                    }
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.hiddenBox.removeAllViews();
            holder.footer.setVisibility(View.VISIBLE);
            holder.showDetails.setVisibility(View.GONE);
            holder.showDetails.setOnClickListener(null);
        }

        bindDragHandle(holder);
        bindMenu(holder, card);

        // A long press on the title opens the same popup as the menu icon.
        holder.title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                holder.menuIcon.performClick();
                return true;
            }
        });

        // getImageTint gives a drawable resource id. Zero means the card has no action, so the
        // icon and its listener are cleared.
        int icon = card.getImageTint(holder.actionIcon);
        if (icon == 0) {
            holder.actionIcon.setVisibility(View.GONE);
            holder.actionIcon.setOnClickListener(null);
            holder.actionIcon.setKeepScreenOn(false);
        } else {
            holder.actionIcon.setVisibility(View.VISIBLE);
            holder.actionIcon.setImageResource(icon);
            holder.actionIcon.setOnClickListener(card.getClickListener());
        }

        // pinned and loaded are one-shot scroll requests set by the toggle. They are cleared
        // before scrolling so later rebinds do not scroll again.
        if (card.pinned) {
            card.pinned = false;
            // The CardView is taken as the grandparent of showDetails, which ties this cast to the
            // layout's nesting.
            CardView view = (CardView) holder.showDetails.getParent().getParent();
            scrollToCard(view);
        }

        if (card.loaded) {
            card.loaded = false;
            fragment.recyclerView.smoothScrollToPosition(position);
        }

    }

    @Override
    public boolean canDrop(int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Swaps the two entries, then saves the whole order as card ids joined by semicolons. For
     * example, cards with ids 3, 1 and 2 are saved as "3;1;2".
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(cards, fromPosition, toPosition);
        // change card oder
        notifyItemMoved(fromPosition, toPosition);
        String cardOrder = "";
        for (DashboardCard card : cards) {
            // The separator goes before each id except the first, so no trailing semicolon is
            // written.
            if (!"".equals(cardOrder)) {
                cardOrder += ";";
            }
            cardOrder += card.getCardId();
        }
        // apply() writes the preference in the background without blocking the drag.
        BaseActivity.getDefaultPrefs().edit().putString("S99", cardOrder).apply();
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        cards.remove(position);
        notifyItemRemoved(position);
    }


    public DashboardAdapter(ArrayList<DashboardCard> cards, DragStartListener dragHelper, DashboardFragment fragment) {
        this.dragHelper = dragHelper;
        this.fragment = fragment;
        this.cards.addAll(cards);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder i, final int position) {
        bindCard((CardHolder) i, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup v, int position) {
        return createCardHolder(v, position);
    }

}
