/*
 * Configures the inherited task list for the dashboard and adds per-task actions. refresh calls
 * the inherited loadTasks with three user flags, grouping by type, coloring by priority and
 * collapsing groups, each read lazily from preferences and cached in a Boolean field. Each menu
 * toggle flips one flag, saves it and marks the card changed to the host. Tapping a task opens a
 * popup that either opens TaskDocumentFragment for edit or copy, or calls the inherited
 * changeTaskStatus with a TaskStatusFilter code.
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
 * Dashboard card listing the user's tasks, optionally grouped by type, with a
 * popup menu per task to edit, copy or change its status.
 */
public class TaskCard extends TaskListCard {

    /**
     * Null until isCollapseGroups reads preference B96 (default true); it matters only while
     * grouping by type is on, because only then is its menu item offered.
     */
    private Boolean collapseGroups;

    /**
     * Null until isGroupByType reads preference B97 (default false).
     */
    private Boolean groupByType;
    
    /**
     * Null until isColorByPriority reads preference B98 (default false).
     */
    private Boolean colorByPriority;
    
    public TaskCard(DashboardFragment parent) {
        super(parent, parent.getString(R.string.dash_card_title_gtd), R.drawable.card_gtd);
    }
    
    public static String getStaticCardId(){
        return "G20";
    }

    private boolean isCollapseGroups() {
        if(collapseGroups==null){
            collapseGroups = BaseActivity.getDefaultPrefs().getBoolean("B96", true);
        }
        return collapseGroups;
    }
    
    private boolean isGroupByType() {
        if(groupByType==null){
            groupByType = BaseActivity.getDefaultPrefs().getBoolean("B97", false);
        }
        return groupByType;
    }
    
    private boolean isColorByPriority() {
        if(colorByPriority==null){
            colorByPriority = BaseActivity.getDefaultPrefs().getBoolean("B98", false);
        }
        return colorByPriority;
    }

    /**
     * Builds the popup menu shown when a task row is tapped: edit, copy,
     * done, cancel and archive.
     */
    @Override
    protected View.OnClickListener createRecordMenuListener(final long recordId, String itemName,
        long sum, long dateValue, long incomeExpense, String referenceId) {
        // Only recordId is used by the listener; the other parameters are part of the overridden
        // signature.
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                host.getMainActivity().hapticFeedback(view);
                
                // The popup is anchored to the tapped row's view.
                PopupMenu popup = new PopupMenu(host.getContext(), view);
                
                popup.getMenu().add(Menu.NONE, R.id.dash_record_edit, 0, host.getString(R.string.popup_edit));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_copy, 0, host.getString(R.string.popup_copy));

                popup.getMenu().add(Menu.NONE, R.id.dash_record_done, 0, host.getString(R.string.popup_done));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_cancel, 0, host.getString(R.string.popup_cancel));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_archive, 0, host.getString(R.string.popup_archive));
                
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        host.getMainActivity().hapticFeedback(item.getActionView());

                        if (item.getItemId() == R.id.dash_record_edit) {
                            MoneyRecord rec = new MoneyRecord();
                            rec.id = recordId;
                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, rec);

                            return true;
                        } else if (item.getItemId() == R.id.dash_record_copy) {
                            // A copy opens the same fragment as an edit; the only difference is
                            // isSynced set to true on the record passed in.
                            MoneyRecord rec = new MoneyRecord();
                            rec.id = recordId;
                            rec.isSynced = true;
                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, rec);

                            return true;
                        }
                        else if (item.getItemId() == R.id.dash_record_done) {
                            // Done, archive and cancel each change the status directly through the
                            // inherited changeTaskStatus, without opening a screen.
                            changeTaskStatus(recordId, TaskStatusFilter.DONE.getCode());
                            return true;
                        }else if (item.getItemId() == R.id.dash_record_archive) {
                            changeTaskStatus(recordId, TaskStatusFilter.ARCHIVED.getCode());
                            return true;
                        }else if (item.getItemId() == R.id.dash_record_cancel) {
                            changeTaskStatus(recordId, TaskStatusFilter.CANCELLED.getCode());
                            return true;
                        }
                        
                        return false;
                    }

                });
                
                popup.show();
            }
        };
    }

    
    @Override
    public void refresh() {

        try {
            
            // Loads over the full range from 0 to Long.MAX_VALUE, passing the three cached
            // preference flags in their slots; the remaining boolean arguments are fixed for this
            // card.
            loadTasks(0, Long.MAX_VALUE, isGroupByType(), isColorByPriority(), false, false, false, true, isCollapseGroups(), true);
            
        } catch (Exception e) {
            reportError(e);
            
        }       
    }

    @Override
    public void buildMenu(Menu menu) {
        // The item title names the opposite of the current grouping state.
        menu.add(Menu.NONE, R.id.dash_card_task_group_by_type, 0, isGroupByType()?host.getString(R.string.popup_no_group_by_type):host.getString(R.string.popup_group_by_type));
        // The collapse option is offered only while tasks are grouped, since it has no effect
        // otherwise.
        if(isGroupByType()){
            menu.add(Menu.NONE, R.id.dash_card_collapse_groups, 0, isCollapseGroups()?host.getString(R.string.popup_expand_groups_on_start):host.getString(R.string.popup_collapse_groups_on_start));
        }
        menu.add(Menu.NONE, R.id.dash_card_color_usage, 0, isColorByPriority()?host.getString(R.string.popup_use_priority_color):host.getString(R.string.popup_use_type_color));
        
        
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Each branch flips its cached flag, stores it under the key its getter reads, and marks
        // the card changed so the next refresh uses the new value.
        if(itemId == R.id.dash_card_task_group_by_type){

            groupByType = !isGroupByType();
            
            BaseActivity.getDefaultPrefs().edit().putBoolean("B97", groupByType).apply();
            
            host.markChanged(this);
            
            return true;
            
        }else if(itemId == R.id.dash_card_collapse_groups){
            
            collapseGroups = !isCollapseGroups();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B96", collapseGroups).apply();
            
            host.markChanged(this);
        
            return true;
            
        }else if(itemId == R.id.dash_card_color_usage){

            colorByPriority = !isColorByPriority();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B98", colorByPriority).apply();

            host.markChanged(this);

            return true;

        }

        return false;
    }

    @Override
    public String getCardId() {
        return getStaticCardId();
    }

    /**
     * Returns true, unlike GoalCard, so this card can be collapsed on the dashboard.
     */
    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

}
