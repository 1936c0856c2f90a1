/*
 * Shows a task list card over the full time range through the inherited loadTasks. It has three
 * display options that are read lazily from the default preferences and toggled from the card
 * menu; each toggle flips the cached field, saves it under its getter's key and marks the card
 * changed. Tapping a record opens a popup: edit and copy open TaskDocumentFragment for the record
 * id, while done, cancel and archive call changeTaskStatus with the matching status code.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.MoneyRecord;

/**
 * Списки задач не привязанные к конкретной дате
 *
 *
 */

public class MemoryCard extends TaskListCard {

    /**
     * Each option is null until first read; its getter then caches the preference value in the
     * field.
     */
    private Boolean usePriorityColor;
    private Boolean collapseGroups;
    private Boolean groupByType;

    public MemoryCard(DashboardFragment fragment) {
        super(fragment, fragment.getString(R.string.dash_card_title_memory), R.drawable.card_memory);
    }

    public static String cardKey() {
        return "G17";
    }

    /**
     * Collapsing defaults to on, unlike the other two options.
     */
    private boolean isCollapseGroups() {
        if(collapseGroups==null){
            collapseGroups = BaseActivity.getDefaultPrefs().getBoolean("B91",true);
        }
        return collapseGroups;
    }

    private boolean isGroupByType() {
        if(groupByType ==null){
            groupByType = BaseActivity.getDefaultPrefs().getBoolean("B15",false);
        }
        return groupByType;
    }

    private boolean isUsePriorityColor() {
        if(usePriorityColor ==null){
            usePriorityColor = BaseActivity.getDefaultPrefs().getBoolean("B16",false);
        }
        return usePriorityColor;
    }

    @Override
    protected View.OnClickListener createRecordMenuListener(final long recordId, final String recordKind, long startTime, long endTime, long allDay, String reglament){

        return new View.OnClickListener() {
            public void onClick( View view ) {
                // Haptic feedback comes before the popup opens.
                host.getMainActivity().hapticFeedback(view);

                PopupMenu popup = new PopupMenu(host.getContext(), view);

                popup.getMenu().add(0, R.id.dash_record_edit, 0, host.getString(R.string.popup_edit));
                popup.getMenu().add(0, R.id.dash_record_copy, 0, host.getString(R.string.popup_copy));

                popup.getMenu().add(0, R.id.dash_record_done, 0, host.getString(R.string.popup_done));
                popup.getMenu().add(0, R.id.dash_record_cancel, 0, host.getString(R.string.popup_cancel));
                popup.getMenu().add(0, R.id.dash_record_archive, 0, host.getString(R.string.popup_archive));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        host.getMainActivity().hapticFeedback(item.getActionView());

                        if(item.getItemId() == R.id.dash_record_edit){

                            // Only the id is set on the record handed to TaskDocumentFragment.
                            MoneyRecord moneyRecord = new MoneyRecord();
                            moneyRecord.id = recordId;
                            host.getMainActivity().replaceFragmentWithListener(TaskDocumentFragment.class, true, moneyRecord);
                            return true;

                        }else if(item.getItemId() == R.id.dash_record_copy){
                            MoneyRecord moneyRecord = new MoneyRecord();
                            moneyRecord.id = recordId;
                            // Copy hands over the same id as edit and differs only by isSynced
                            // being true.
                            moneyRecord.isSynced =true;
                            host.getMainActivity().replaceFragmentWithListener(TaskDocumentFragment.class, true, moneyRecord);
                            return true;

                        }else if(item.getItemId() == R.id.dash_record_done){
                            // The three status items pass the record id and a TaskStatusFilter
                            // code to changeTaskStatus.
                            changeTaskStatus(recordId, TaskStatusFilter.DONE.getCode());
                            return true;

                        }else if(item.getItemId() == R.id.dash_record_archive){
                            changeTaskStatus(recordId, TaskStatusFilter.ARCHIVED.getCode());
                            return true;

                        }else if(item.getItemId() == R.id.dash_record_cancel){
                            changeTaskStatus(recordId, TaskStatusFilter.CANCELLED.getCode());
                            return true;
                        }

                        // Any other item is not handled here and returns false.
                        return false;
                    }
                });
                popup.show();
            }
        };
    }

    @Override
    public void refresh() {
        try{
            // 0 to Long.MAX_VALUE takes in every stored time; the three option values fill their
            // positions among fixed flags.
            loadTasks(0L, Long.MAX_VALUE, isGroupByType() ,isUsePriorityColor(),true, false, false, true, isCollapseGroups(), false);
        }catch (Exception e){
            // Failures while loading go to reportError instead of reaching the caller.
            reportError(e);
        }
    }

    @Override
    public void buildMenu( Menu menu ) {

        menu.add(0, R.id.dash_card_task_group_by_type, 0, isGroupByType() ?host.getString(R.string.popup_no_group_by_type):host.getString(R.string.popup_group_by_type));
        // The collapse toggle is offered only while grouping by type is on.
        if(isGroupByType() ){
            menu.add(0, R.id.dash_card_collapse_groups, 0, isCollapseGroups() ?host.getString(R.string.popup_expand_groups_on_start):host.getString(R.string.popup_collapse_groups_on_start));
        }
        menu.add(0, R.id.dash_card_color_usage, 0, isUsePriorityColor()?host.getString(R.string.popup_use_priority_color):host.getString(R.string.popup_use_type_color));

    }

    @Override
    public boolean onMenuItemSelected(int itemId) {

        if(itemId == R.id.dash_card_task_group_by_type){

            // Reading through the getter loads an unread option before it is flipped. apply saves
            // the new value asynchronously under the getter's key, and then the host is told the
            // card changed.
            groupByType = !isGroupByType();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B15", groupByType).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_collapse_groups){

            collapseGroups = !isCollapseGroups();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B91", collapseGroups).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_color_usage){

            usePriorityColor = !isUsePriorityColor();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B16", usePriorityColor).apply();
            host.markChanged(this);
            return true;

        }
        return false;
    }

    /**
     * The card reports itself as collapsible here and as having a footer below.
     */
    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    @Override
    public String getCardId() {
        return MemoryCard.cardKey();
    }
}
