/*
 * Shows journal rows in a RecyclerView: a row whose status is 0 is drawn as a section separator,
 * and any other row is drawn as a document line with amounts, icons, a drag handle and a popup
 * menu. The adapter works directly on the caller's list, so drag moves and swipe dismissals
 * reorder or remove entries in that same list. Document lines build their amount text once and
 * store it in the row's title field. Two display preferences are read lazily and cached until the
 * setters replace them. Menu choices and extra actions are handed back to the owning
 * JournalListFragment.
 */
package com.beldetec.money.journal;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchAdapter;
import com.beldetec.money.widget.recycler.fastscroll.views.FastScrollRecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class JournalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                        implements ItemTouchAdapter, FastScrollRecyclerView.SectionTitleProvider {

    /**
     * The list passed to the constructor, kept without copying; changes made to it elsewhere need
     * a matching notify call before RecyclerView sees them.
     */
    private final ArrayList<DocumentRow> entries;
    private final JournalListFragment fragment;
    private final DragStartListener dragListener;
    /**
     * Theme color as a hex string, passed to colorizeHtml to mark negative amounts.
     */
    private String highlightColor;
    /**
     * Null means the preference has not been read yet; isShowAmounts and isShowDetails fill these
     * on first use.
     */
    private Boolean cachedShowAmounts = null;
    private Boolean cachedShowDetails = null;

    public JournalAdapter(
            ArrayList<DocumentRow> items, DragStartListener dragStartListener, JournalListFragment fragment) {
        this.dragListener = dragStartListener;
        this.fragment = fragment;
        this.entries = items;
        // Resolved once here, so the same color is used for every row this adapter binds.
        this.highlightColor = ColorPickerBox.toHex(AppUtils.getThemeColor(fragment.getMainActivity(), R.attr.handyExpenseColor));
    }

    public DocumentRow getItem(int position) {
        return entries.get(position);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows with status 0 become view type 1, the separator; any nonzero status gives type 0,
        // and that status is later used as the document row's image resource. onCreateViewHolder
        // and onBindViewHolder depend on this same mapping to pick and cast holders.
        return getItem(position).status == 0 ? 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DocumentRow item = getItem(position);

        // The cast matches the holder that onCreateViewHolder created for the same view type.
        if (getItemViewType(position) == 1) {
            bindSeparatorView((JournalSeparatorHolder) holder, item);
        } else {
            bindItemView((DocumentViewHolder) holder, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_list_separator, parent, false);
            return new JournalSeparatorHolder(view, fragment);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_list_item, parent, false);
            return new DocumentViewHolder(view, fragment);
        }
    }

    private void bindItemView(DocumentViewHolder holder, DocumentRow item) {

        holder.titleText.setText(AppUtils.fromHtml(item.name));

        // The amount text is built only while title is still null and is then stored on the row,
        // so later binds of the same row reuse it; setting title back to null forces a rebuild.
        // When amounts are hidden, the stored value is the empty string.
        if (item.title == null) {
            item.title = "";

            if (isShowAmounts()) {
                final BigDecimal cents = DocumentFormFragment.getBalance(item.modifiedAt, item.endTime,
                        item.startTime, false);
                // Negative amounts are wrapped in the highlight color:
                // BigDecimal.ZERO.compareTo(cents) > 0 holds only when cents is below zero, so
                // -12.50 is colored while 0 and 12.50 stay plain.
                item.title += BigDecimal.ZERO.compareTo(cents) > 0 ? AppUtils.colorizeHtml(highlightColor, MoneyFormat.formatMoneyAmount(cents)) : MoneyFormat.formatMoneyAmount(cents);

                // A second amount is appended after a slash. It comes from totalCents when that is
                // positive, otherwise from endTime and balanceCents when balanceCents is positive;
                // when both are zero or negative, only the first amount shows.
                if (item.totalCents > 0) {
                    final BigDecimal totalCents = DocumentFormFragment.getBalance(item.modifiedAt, item.totalCents,
                            item.balanceCents, false);
                    item.title += "/" + (BigDecimal.ZERO.compareTo(totalCents) > 0 ? AppUtils.colorizeHtml(highlightColor, MoneyFormat.formatMoneyAmount(totalCents)) : MoneyFormat.formatMoneyAmount(totalCents));

                } else if (item.balanceCents > 0) {
                    final BigDecimal totalCents = DocumentFormFragment.getBalance(item.modifiedAt, item.endTime,
                            item.balanceCents, false);
                    item.title += "/" + (BigDecimal.ZERO.compareTo(totalCents) > 0 ? AppUtils.colorizeHtml(highlightColor, MoneyFormat.formatMoneyAmount(totalCents)) : MoneyFormat.formatMoneyAmount(totalCents));
                }
            }
        }
        // Both branches set the text, which a recycled holder needs so that no amount from another
        // row remains.
        if (item.title != null && !"".equals(item.title)) {
            holder.balanceText.setText(AppUtils.fromHtml(item.title));
        } else {
            holder.balanceText.setText("");
        }
        holder.detailsText.setText(AppUtils.fromHtml(item.description));
        holder.itemImage.setImageResource(item.status);
        holder.documentId = item.id;
        holder.flagged = item.flagged;
        // The holder's categoryId takes the row's createdAt value, the same value tested below for
        // the device icon.
        holder.categoryId = item.createdAt;
        holder.title = item.reference;

        // Pressing the row image starts a drag at once; returning false leaves the event
        // unconsumed, so further touch handling still receives it.
        holder.itemImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        });

        // The category icon appears only for a nonempty note that is not the AccountKind code;
        // setting GONE otherwise clears what a recycled holder showed for another row.
        if (item.note != null && !"".equals(item.note) &&
                !CategoryIcon.AccountKind.getCode().equals(item.note)) {
            holder.categoryImage.setVisibility(View.VISIBLE);
            holder.categoryImage.setImageResource(CategoryIcon.fromCode(item.note).getIcon());
        } else {
            holder.categoryImage.setVisibility(View.GONE);
        }

        // For rows with createdAt above zero, a positive count is used as the drawable resource
        // itself and a count of exactly 0 shows the cloud sync icon; a negative count, or a
        // createdAt of 0 or less, hides the image.
        if (item.createdAt > 0 && item.count >= 0) {
            holder.deviceImage.setVisibility(View.VISIBLE);
            if (item.count > 0) {
                holder.deviceImage.setImageResource(item.count);
            } else {
                holder.deviceImage.setImageResource(DateLookup.CLOUD_SYNC.getIcon());
            }
        } else {
            holder.deviceImage.setVisibility(View.GONE);
        }

        // Copied to locals because the menu listener's MenuItem parameter is also named item,
        // which hides the row inside onMenuItemClick.
        final long id = item.id;
        final String reference = item.reference;
        final String name = item.name;

        // Rows with id 0 get no menu icon and therefore no popup actions.
        if (item.id == 0) {
            holder.menuIcon.setVisibility(View.GONE);
        } else {
            holder.menuIcon.setVisibility(View.VISIBLE);
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fragment.getMainActivity().hapticFeedback(v);

                    //creating a popup menu
                    final PopupMenu popup = new PopupMenu(fragment.getContext(), holder.menuIcon);

                    // In the recycle bin the menu holds edit, draft when flagged, and delete
                    // relabelled as restore. Outside it, the menu holds the extra items, edit,
                    // copy, save when not flagged, draft when flagged, and delete.
                    if (!fragment.presenter.isRecycleBinShown()) {
                        fragment.addExtraMenu(popup.getMenu(), reference);
                    }

                    popup.getMenu().add(0, R.id.popup_edit, 0, fragment.getString(R.string.popup_edit));

                    if (!fragment.presenter.isRecycleBinShown()) {
                        popup.getMenu().add(0, R.id.popup_copy, 0, fragment.getString(R.string.popup_copy));
                        // holder.flagged is read when the menu opens, from the value stored at the
                        // holder's last bind.
                        if (!holder.flagged) {
                            popup.getMenu().add(0, R.id.popup_save, 0, fragment.getString(R.string.popup_save));
                        }
                    }
                    if (holder.flagged) {
                        popup.getMenu().add(0, R.id.popup_draft, 0, fragment.getString(R.string.popup_draft));
                    }

                    popup.getMenu().add(0, R.id.popup_delete, 0,
                            fragment.presenter.isRecycleBinShown() ?
                                    fragment.getString(R.string.popup_restore) : fragment.getString(R.string.popup_delete));

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            fragment.getMainActivity().hapticFeedback(item.getActionView());
                            if (item.getItemId() == R.id.popup_copy) {
                                fragment.openDocumentEditor(id, reference, true);
                                return true;
                            } else if (item.getItemId() == R.id.popup_edit) {
                                fragment.openDocumentEditor(id, reference, false);
                                return true;
                            } else if (item.getItemId() == R.id.popup_save) {
                                fragment.openDocument(id, reference);
                                return true;
                            } else if (item.getItemId() == R.id.popup_draft) {
                                fragment.deleteDocument(id, reference);
                                return true;
                            } else if (item.getItemId() == R.id.popup_delete) {
                                fragment.onEntitySelected(id, reference);
                                return true;
                            }

                            // Ids not matched above, including those added by addExtraMenu, fall
                            // through to onExtraAction with the row values captured at bind time.
                            return fragment.onExtraAction(item.getItemId(), id, name, reference);
                        }
                    });

                    //displaying the popup
                    popup.show();
                }
            });
        }
    }

    private void bindSeparatorView(JournalSeparatorHolder holder, DocumentRow item) {
        holder.title.setText(item.name);

        // Details are shown only when the preference allows them and the description is nonempty;
        // GONE otherwise, so a recycled separator drops earlier text.
        if (isShowDetails() && item.description != null &&
            !"".equals(item.description)) {
            holder.details.setText(AppUtils.fromHtml(item.description));
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }
    }

    private boolean isShowAmounts() {
        if (cachedShowAmounts == null) {
            // Read from default preferences once, with a default of true, then served from the
            // cache until setShowAmounts changes it; passing null to the setter makes the next
            // call read the preference again.
            cachedShowAmounts = BaseActivity.getDefaultPrefs().getBoolean("I26", true);
        }
        return cachedShowAmounts;
    }

    private boolean isShowDetails() {
        if (cachedShowDetails == null) {
            // Same lazy read and cache as isShowAmounts, applied to the separator details
            // preference.
            cachedShowDetails = BaseActivity.getDefaultPrefs().getBoolean("I27", true);
        }
        return cachedShowDetails;
    }

    @Override
    public String getSectionTitle(final int position) {
        // The fast-scroll title for a position comes from that row's label.
        return getItem(position).label;
    }

    public void setShowAmounts(Boolean cachedShowAmounts) {
        this.cachedShowAmounts = cachedShowAmounts;
    }

    public void setShowDetails(Boolean cachedShowDetails) {
        this.cachedShowDetails = cachedShowDetails;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //swap positions
        Collections.swap(entries, fromPosition, toPosition);

        // Swaps the two list entries and reports the change as a move so RecyclerView animates it;
        // returning true accepts the move.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean canDrop(int sourcePosition, int targetPosition) {
        // Refuses every drop target, whatever the positions.
        return false;
    }

    /**
     * Removes the swiped row from the shared list and notifies only that position, so the
     * following rows shift with animation.
     */
    @Override
    public void onItemDismiss(int position) {
        //remove the item
        entries.remove(position);
        //notify the adapter
        notifyItemRemoved(position);
    }
}
