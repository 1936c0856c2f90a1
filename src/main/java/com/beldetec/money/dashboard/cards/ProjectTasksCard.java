/*
 * Dashboard card showing tasks for one project, with a per-task popup of edit, copy and status
 * actions, plus three display toggles. refresh passes the range 0 to Long.MAX_VALUE to the
 * inherited loadTasks, so no date limit applies. Each toggle getter caches whether projectId
 * appears in its preference list. onMenuItemSelected flips that cache and rewrites the list
 * through setTagFlag before calling host.markChanged(this).
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.beldetec.money.R;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.MoneyRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Task card for one project. Its settings are stored per project: each preference key holds a
 * joined list of project ids, and a flag is on when this projectId is in that list. An absent
 * key or id means false.
 */
public class ProjectTasksCard extends TaskListCard {

	/**
	 * Null until the matching getter first reads its project list; afterwards only the toggles in
	 * onMenuItemSelected change them.
	 */
	private Boolean groupByType;
	private Boolean priorityColor;
	private Boolean collapseGroups;

	public ProjectTasksCard(DashboardFragment host, String projectId, String projectName) {
		// The title is the project name, a comma, then the generic tasks title.
		super(host, projectName + ", " + host.getString(R.string.dash_card_title_tasks), R.drawable.card_project_tasks);
		this.projectId = projectId;
		this.projectName = projectName;
	}

	// Stores the per-project flag as membership of projectId in the list kept under the given preference key
	private void setTagFlag(String tagId, boolean remove) {
		final List<String> keys = host.splitKeys(BaseActivity.getDefaultPrefs().getString(tagId, ""));
		final List<String> list = new ArrayList<String>();
		for (String key : keys) 
			if (expandedGroups.contains(key)) 
				list.add(key);
		
		// The contains checks keep projectId in the list at most once and make removing an absent
		// id a no-op.
		if (remove) {
			if (list.contains(projectId))
				list.remove(projectId);
		} else {
			if (!list.contains(projectId))
				list.add(projectId);
		}

		// The list is joined back into one string with host.join and saved with apply, under the
		// same key the matching getter reads.
		BaseActivity.getDefaultPrefs().edit().putString(tagId, host.join(list)).apply();
	}

	public static String cardId() {
		return "G21";
	}

	@Override
	protected View.OnClickListener createRecordMenuListener(final long id, final String type, final long timeFrom, final long timeTo, final long currencyId, final String justification) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.getMainActivity().hapticFeedback(v);

				final PopupMenu popup = new PopupMenu(host.getContext(), v);
				popup.getMenu().add(0, R.id.dash_record_edit, 0, host.getString(R.string.popup_edit));
				popup.getMenu().add(0, R.id.dash_record_copy, 0, host.getString(R.string.popup_copy));
				popup.getMenu().add(0, R.id.dash_record_done, 0, host.getString(R.string.popup_done));
				popup.getMenu().add(0, R.id.dash_record_cancel, 0, host.getString(R.string.popup_cancel));
				popup.getMenu().add(0, R.id.dash_record_archive, 0, host.getString(R.string.popup_archive));

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						host.getMainActivity().hapticFeedback(item.getActionView());

						if (item.getItemId() == R.id.dash_record_edit) {
							final MoneyRecord r = new MoneyRecord();
							r.id = id;
							host.getMainActivity().showFragment(TaskDocumentFragment.class, true, r);
							return true;
						} else if (item.getItemId() == R.id.dash_record_copy) {
							final MoneyRecord r = new MoneyRecord();
							r.id = id;
							// Copy differs from edit only by setting isSynced to true on the
							// record passed to the document fragment.
							r.isSynced = true;
							host.getMainActivity().showFragment(TaskDocumentFragment.class, true, r);
							return true;
						} else if (item.getItemId() == R.id.dash_record_done) {
							changeTaskStatus(id, TaskStatusFilter.DONE.getCode());
							return true;
						} else if (item.getItemId() == R.id.dash_record_archive) {
							changeTaskStatus(id, TaskStatusFilter.ARCHIVED.getCode());
							return true;
						} else if (item.getItemId() == R.id.dash_record_cancel) {
							changeTaskStatus(id, TaskStatusFilter.CANCELLED.getCode());
							return true;
						}
						// Any other item id is reported as unhandled.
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
			// False is passed where the planned-tasks card passes its system-event and
			// hide-recurring flags, so both are off for project cards.
			loadTasks(0, Long.MAX_VALUE, isGroupedByType(), isPriorityColor(), false, false, false, false, isGroupCollapsed(), false);
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void buildMenu(Menu m) {
		m.add(0, R.id.dash_card_task_group_by_type, 0, isGroupedByType() ? host.getString(R.string.popup_no_group_by_type) : host.getString(R.string.popup_group_by_type));

		// The collapse option is offered only while grouping by type is on.
		if (isGroupedByType())
			m.add(0, R.id.dash_card_collapse_groups, 0, isGroupCollapsed() ? host.getString(R.string.popup_expand_groups_on_start) : host.getString(R.string.popup_collapse_groups_on_start));

		m.add(0, R.id.dash_card_color_usage, 0, isPriorityColor() ? host.getString(R.string.popup_use_priority_color) : host.getString(R.string.popup_use_type_color));
	}

	@Override
	public boolean onMenuItemSelected(int itemId) {
		if (itemId == R.id.dash_card_task_group_by_type) {
			groupByType = !isGroupedByType();
			// setTagFlag gets the inverse of the new value, so turning a setting on adds
			// projectId and turning it off removes it.
			setTagFlag("I1", !groupByType);
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_collapse_groups) {
			collapseGroups = !isGroupCollapsed();
			// Uses the same key that isGroupCollapsed reads, so the cached value and the stored
			// list stay in step.
			setTagFlag("B99", !collapseGroups);
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_color_usage) {
			priorityColor = !isPriorityColor();
			setTagFlag("I2", !priorityColor);
			host.markChanged(this);
			return true;
		}
		return false;
	}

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
		return cardId();
	}

	/**
	 * The three getters share one pattern: split the list stored under their key, test for
	 * projectId, and cache the result so later calls skip preferences.
	 */
	public boolean isGroupCollapsed() {
		if (collapseGroups == null) {
			final String tagId = "B99";
			final String flags = BaseActivity.getDefaultPrefs().getString(tagId, "");
			final List<String> keys = host.splitKeys(flags);
			collapseGroups = keys.contains(projectId);
		}
		return collapseGroups;
	}

	public boolean isGroupedByType() {
		if (groupByType == null) {
			final String tagId = "I1";
			final String flags = BaseActivity.getDefaultPrefs().getString(tagId, "");
			final List<String> keys = host.splitKeys(flags);
			groupByType = keys.contains(projectId);
		}
		return groupByType;
	}

	public boolean isPriorityColor() {
		if (priorityColor == null) {
			final String tagId = "I2";
			final String flags = BaseActivity.getDefaultPrefs().getString(tagId, "");
			final List<String> keys = host.splitKeys(flags);
			priorityColor = keys.contains(projectId);
		}
		return priorityColor;
	}
}
