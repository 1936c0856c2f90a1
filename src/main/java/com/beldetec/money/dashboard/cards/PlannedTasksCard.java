/*
 * Dashboard card that lists tasks due in a chosen upcoming window, can include system calendar
 * events, and gives each row a popup of task actions. Each display setting sits in a nullable
 * field that its getter fills from the default shared preferences on first read.
 * onMenuItemSelected flips a setting through that getter, writes it back under the same key and
 * calls host.markChanged(this). refresh turns the stored period code into a from/to range and
 * passes it, with the flags, to the inherited loadTasks. buildMenu reads the same getters, so each
 * option label reflects the current state.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.calendar.CalendarFilterDialog;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.tasktype.TaskType;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

public class PlannedTasksCard extends TaskListCard {

	// 1 this week, 2 next week, 3 this month, 4 next month, 5 tomorrow, 6 next two days
	private Integer period;
	/**
	 * Null means the preference has not been read yet. After the first getter call the field holds
	 * the value, and only this class's toggles change it, so preference edits made outside this
	 * card are not picked up.
	 */
	private Boolean groupByType;
	private Boolean collapseGroups;
	private Boolean priorityColor;
	private Boolean systemCalendarEvents;
	private Boolean hideRecurring;

	public PlannedTasksCard(DashboardFragment host) {
		super(host, host.getString(R.string.dash_card_title_planned_tasks), R.drawable.card_planned_tasks);
	}

	public static String cardId() {
		return "G15";
	}

	/**
	 * Each getter reads its key only while the field is null and returns the cached value
	 * afterwards. Every flag here defaults to false when its key is absent, except collapseGroups.
	 */
	private boolean isRecurringEventsHidden() {
		if (hideRecurring == null)
			hideRecurring = BaseActivity.getDefaultPrefs().getBoolean("B33", false);
		return hideRecurring;
	}

	private boolean isSystemEventsShown() {
		if (systemCalendarEvents == null)
			systemCalendarEvents = BaseActivity.getDefaultPrefs().getBoolean("B31", false);
		return systemCalendarEvents;
	}

	private boolean isGroupedByType() {
		if (groupByType == null)
			groupByType = BaseActivity.getDefaultPrefs().getBoolean("B8", false);
		return groupByType;
	}

	/**
	 * This flag defaults to true when its key has never been written.
	 */
	private boolean isCollapsedGroups() {
		if (collapseGroups == null)
			collapseGroups = BaseActivity.getDefaultPrefs().getBoolean("B93", true);
		return collapseGroups;
	}

	private boolean isPriorityColor() {
		if (priorityColor == null)
			priorityColor = BaseActivity.getDefaultPrefs().getBoolean("B9", false);
		return priorityColor;
	}

	/**
	 * Defaults to code 1, this week, using the code list above the field.
	 */
	private int getPeriod() {
		if (period == null)
			period = BaseActivity.getDefaultPrefs().getInt("B10", 1);
		return period;
	}

	@Override
	protected View.OnClickListener createRecordMenuListener(final long id, final String type, final long timeFrom, final long timeTo, final long timeStep, final String extra) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				host.getMainActivity().hapticFeedback(v);
				final PopupMenu popup = new PopupMenu(host.getContext(), v);

				// Both helpers add their items to the popup and return the phone or email value,
				// which the send-email and call branches below use.
				final String phone = addCallMenuItems(popup, type, timeFrom);
				final String email = addEmailMenuItem(popup, type, timeFrom);

				// System calendar rows get only the open item. Every other type gets edit, copy,
				// the three status changes and the postpone submenu.
				if (TaskType.SYSTEM.getCode().equals(type))
					popup.getMenu().add(0, R.id.dash_open_system_event, 0, host.getString(R.string.popup_open));
				else {
					popup.getMenu().add(0, R.id.dash_record_edit, 0, host.getString(R.string.popup_edit));
					popup.getMenu().add(0, R.id.dash_record_copy, 0, host.getString(R.string.popup_copy));
					popup.getMenu().add(0, R.id.dash_record_done, 0, host.getString(R.string.popup_done));
					popup.getMenu().add(0, R.id.dash_record_cancel, 0, host.getString(R.string.popup_cancel));
					popup.getMenu().add(0, R.id.dash_record_archive, 0, host.getString(R.string.popup_archive));

					final Menu m = popup.getMenu().addSubMenu(host.getString(R.string.popup_postpone));
					m.add(0, R.id.dash_record_postpone_1_day, 0, host.getString(R.string.popup_postpone_1_day));
					m.add(0, R.id.dash_record_postpone_2_days, 0, host.getString(R.string.popup_postpone_2_days));
					m.add(0, R.id.dash_record_postpone_3_days, 0, host.getString(R.string.popup_postpone_3_days));
					m.add(0, R.id.dash_record_postpone_1_week, 0, host.getString(R.string.popup_postpone_1_week));
					m.add(0, R.id.dash_record_postpone_1_month, 0, host.getString(R.string.popup_postpone_1_month));
				}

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
							// Copy opens the same document fragment as edit; the only difference
							// is isSynced set to true on the passed record.
							final MoneyRecord r = new MoneyRecord();
							r.id = id;
							r.isSynced = true;
							host.getMainActivity().showFragment(TaskDocumentFragment.class, true, r);
							return true;
						} else if (item.getItemId() == R.id.dash_record_send_email) {
							composeEmail(email);
							return true;
						} else if (item.getItemId() == R.id.dash_record_call) {
							dialPhone(phone);
							return true;
						} else if (item.getItemId() == R.id.dash_record_call_mobile || item.getItemId() == R.id.dash_record_call_phone || item.getItemId() == R.id.dash_record_call_work) {
							dialPhone(item.getTitle().toString());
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
						} else if (item.getItemId() == R.id.dash_record_postpone_1_day) {
							// Day-based postpones pass the day count to rescheduleByInterval,
							// while week and month use their own helpers.
							rescheduleByInterval(id, 1, timeTo, timeStep, extra);
							return true;
						} else if (item.getItemId() == R.id.dash_record_postpone_2_days) {
							rescheduleByInterval(id, 2, timeTo, timeStep, extra);
							return true;
						} else if (item.getItemId() == R.id.dash_record_postpone_3_days) {
							rescheduleByInterval(id, 3, timeTo, timeStep, extra);
							return true;
						} else if (item.getItemId() == R.id.dash_record_postpone_1_week) {
							rescheduleWeekly(id, timeTo, timeStep, extra);
							return true;
						} else if (item.getItemId() == R.id.dash_record_postpone_1_month) {
							rescheduleMonthly(id, timeTo, timeStep, extra);
							return true;
						} else if (item.getItemId() == R.id.dash_open_system_event) {
							openCalendarEvent(id, 0, 0);
							return true;
						}
						// An id not matched above is reported as unhandled.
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
			// Each period code maps to a range. For example, with code 2 the start of this week
			// plus 7 days gives next week's start, and the end of this week plus 7 days gives its
			// end.
			final int period = getPeriod();
			// The week-start setting is read on every refresh and not cached, so a change takes
			// effect on the next refresh.
			final boolean firstDayOfWeekSunday = BaseActivity.getDefaultPrefs().getBoolean("S15", false);

			// Both bounds start at the current moment. A code outside 1 to 6 leaves them equal and
			// keeps the previous lastUpdateText.
			long from = System.currentTimeMillis();
			long to = System.currentTimeMillis();
			if (1 == period) {
				// This week starts at the beginning of tomorrow, so tasks for the rest of today
				// are outside the range.
				from = AppUtils.startOfNextDay(System.currentTimeMillis());
				to = AppUtils.endOfWeek(System.currentTimeMillis(), firstDayOfWeekSunday);
				lastUpdateText = host.getString(R.string.popup_task_this_week);
			} else if (2 == period) {
				from = AppUtils.addDays(AppUtils.startOfWeek(System.currentTimeMillis(), firstDayOfWeekSunday), 7);
				to = AppUtils.addDays(AppUtils.endOfWeek(System.currentTimeMillis(), firstDayOfWeekSunday), 7);
				lastUpdateText = host.getString(R.string.popup_task_next_week);
			} else if (3 == period) {
				// This month keeps from at the current moment instead of tomorrow, so the rest of
				// today is included.
				to = AppUtils.endOfMonth(System.currentTimeMillis());
				lastUpdateText = host.getString(R.string.popup_task_this_month);
			} else if (4 == period) {
				from = AppUtils.startOfNextMonth(System.currentTimeMillis());
				to = AppUtils.endOfNextMonth(System.currentTimeMillis());
				lastUpdateText = host.getString(R.string.popup_task_next_month);
			} else if (5 == period) {
				from = AppUtils.startOfNextDay(System.currentTimeMillis());
				to = AppUtils.endOfTomorrow(System.currentTimeMillis());
				lastUpdateText = host.getString(R.string.popup_task_tomorrow);
			} else if (6 == period) {
				from = AppUtils.startOfNextDay(System.currentTimeMillis());
				to = AppUtils.endOfDayAfterTomorrow(System.currentTimeMillis());
				lastUpdateText = host.getString(R.string.popup_task_next_2_days);
			}
			// The three literal false arguments are fixed for this card; only the range and the
			// five preference flags vary.
			loadTasks(from, to, isGroupedByType(), isPriorityColor(), false, false, isSystemEventsShown(), isRecurringEventsHidden(), isCollapsedGroups(), false);
		} catch (Exception e) {
			// An exception from the date helpers or from loading is passed to reportError and not
			// rethrown.
			reportError(e);
		}
	}

	@Override
	public void buildMenu(Menu m) {
		// Each toggle label names the opposite of the current state. For example, with grouping
		// on, the first item shows the no-group text.
		final int period = getPeriod();

		m.add(0, R.id.dash_card_task_group_by_type, 0, isGroupedByType() ? host.getString(R.string.popup_no_group_by_type) : host.getString(R.string.popup_group_by_type));

		// The collapse option appears only while grouping is on, and the recurring option only
		// while system events are shown.
		if (isGroupedByType())
			m.add(0, R.id.dash_card_collapse_groups, 0, isCollapsedGroups() ? host.getString(R.string.popup_expand_groups_on_start) : host.getString(R.string.popup_collapse_groups_on_start));

		m.add(0, R.id.dash_card_color_usage, 0, isPriorityColor() ? host.getString(R.string.popup_use_priority_color) : host.getString(R.string.popup_use_type_color));

		m.add(0, R.id.dash_card_system_calendar_events, 0, isSystemEventsShown() ? host.getString(R.string.popup_hide_system_calendar_events) : host.getString(R.string.popup_show_system_calendar_events));
		if (isSystemEventsShown())
			m.add(0, R.id.dash_card_hide_recurring_events, 0, isRecurringEventsHidden() ? host.getString(R.string.popup_show_recurring_events) : host.getString(R.string.popup_hide_recurring_events));

		// The submenu leaves out the current period, so with a stored code from 1 to 6 it lists
		// the other five.
		final Menu m2 = m.addSubMenu(host.getString(R.string.popup_period));
		if (5 != period)
			m2.add(0, R.id.dash_card_task_tomorrow, 0, host.getString(R.string.popup_task_tomorrow));
		if (6 != period)
			m2.add(0, R.id.dash_card_task_next_2_days, 0, host.getString(R.string.popup_task_next_2_days));
		if (1 != period)
			m2.add(0, R.id.dash_card_task_this_week, 0, host.getString(R.string.popup_task_this_week));
		if (2 != period)
			m2.add(0, R.id.dash_card_task_next_week, 0, host.getString(R.string.popup_task_next_week));
		if (3 != period)
			m2.add(0, R.id.dash_card_task_this_month, 0, host.getString(R.string.popup_task_this_month));
		if (4 != period)
			m2.add(0, R.id.dash_card_task_next_month, 0, host.getString(R.string.popup_task_next_month));

		m.add(0, R.id.dash_card_calendar_filter, 0, host.getString(R.string.dash_card_calendar_filter));
	}

	@Override
	public boolean onMenuItemSelected(int itemId) {
		if (itemId == R.id.dash_card_task_group_by_type) {
			groupByType = !isGroupedByType();
			BaseActivity.getDefaultPrefs().edit().putBoolean("B8", groupByType).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_calendar_filter) {
			CalendarFilterDialog.newInstance(host).show(host.getMainActivity().getSupportFragmentManager(), CalendarFilterDialog.class.getName());
		} else if (itemId == R.id.dash_card_collapse_groups) {
			collapseGroups = !isCollapsedGroups();
			BaseActivity.getDefaultPrefs().edit().putBoolean("B93", collapseGroups).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_color_usage) {
			priorityColor = !isPriorityColor();
			BaseActivity.getDefaultPrefs().edit().putBoolean("B9", priorityColor).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_tomorrow) {
			// Period items store the code from the field comment, for example 5 for tomorrow, and
			// the next refresh turns it into a range.
			period = 5;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_next_2_days) {
			period = 6;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_this_week) {
			period = 1;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_next_week) {
			period = 2;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_this_month) {
			period = 3;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_task_next_month) {
			period = 4;
			BaseActivity.getDefaultPrefs().edit().putInt("B10", period).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_system_calendar_events) {
			systemCalendarEvents = !isSystemEventsShown();
			BaseActivity.getDefaultPrefs().edit().putBoolean("B31", systemCalendarEvents).apply();
			host.markChanged(this);
			return true;
		} else if (itemId == R.id.dash_card_hide_recurring_events) {
			hideRecurring = !isRecurringEventsHidden();
			BaseActivity.getDefaultPrefs().edit().putBoolean("B33", hideRecurring).apply();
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
}
