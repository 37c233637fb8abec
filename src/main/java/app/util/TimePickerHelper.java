/*
 * Builds and runs a timer dialog with four modes: off, a lead time from now, an alarm at a clock
 * time, and a fixed duration in minutes. show fills the pickers from the current end time or
 * duration and hands the mode button to OnPresetClickListener, whose item listener calls back into
 * refreshButtonLabel and refreshPickers. Separate hour and minute values are kept for the alarm
 * and lead-time modes and are swapped through the shared pickers as the mode changes. On confirm,
 * the picker state becomes an end time, a duration or neither, plus a label, for
 * OnAlarmSetListener.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;
import app.music.ui.AttrIds;
import app.music.ui.LayoutIds;
import res.StringIds;
import app.music.ui.ViewIds;
import app.diff.ThemeColors;
import app.diff.ThemeTints;

public class TimePickerHelper {
	/**
	 * hour and minute hold the alarm-mode pair (hour value, minute index 0 to 11), and savedHour
	 * and savedMinute hold the lead-time pair. mode is the last time mode shown and decides which
	 * pair updatePickers saves into.
	 */
	private int hour, minute, savedHour, savedMinute, mode = PickerModes.OFF;

	public void show(
			final Context context, int durationMinutes, long endTimeMillis,
			final OnAlarmSetListener alarmListener) {
		final View timePicker = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(LayoutIds.timePickerDialog, null);
		final AlertDialogHolder holder = AlertBuilder.create(context)
				.setView(timePicker);
		// Resetting mode means the first updatePickers in this show saves nothing, so the values
		// computed below aren't overwritten by the new pickers' initial values.
		mode = PickerModes.OFF;
		final SelectionState selection = new SelectionState();
		final PickerViews views = new PickerViews(timePicker);
		final Button btnOption = (Button) timePicker.findViewById(ViewIds.timerModeButton);
		TextView sidePanelWidthProvider = (TextView) timePicker.findViewById(ViewIds.modeWidthText);
		NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return (value < 10 ? "0" : "") + value;
			}
		};
		views.hourPicker.setMinValue(0);
		views.hourPicker.setMaxValue(23);
		views.minutePicker.setMinValue(0);
		// The minute picker holds an index from 0 to 11, shown as 00 to 55 in 5-minute steps, and
		// every reader multiplies it by 5.
		views.minutePicker.setMaxValue(Const.MAX_MINUTE_INDEX);
		views.minutePicker.setDisplayedValues(Const.MINUTE_DISPLAY_VALUES);
		final boolean is24Hour = DateFormat.is24HourFormat(context);
		if (!is24Hour) {
			views.amPmPicker.setDisplayedValues(Const.AM_PM_DISPLAY_VALUES);
			views.amPmPicker.setMinValue(0);
			views.amPmPicker.setMaxValue(1);
		}
		NumberPicker.OnValueChangeListener onValueChangeListener =
				new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						if (picker.getId() == ViewIds.minutePicker) {
							int hour = views.hourPicker.getValue();
							if (getMode(TimePickerHelper.this) == PickerModes.LEAD_TIME) {
								// In lead-time mode, minute wraps carry into the hour: 55 to 00
								// adds an hour, and 00 to 55 takes one away only while the hour is
								// above 0, so the lead time can't go negative.
								if (oldVal == Const.MINUTE_MAX && newVal == Const.MINUTE_MIN) {
									hour ++;
									views.hourPicker.setValue(hour);
								}
								else if (oldVal == Const.MINUTE_MIN && newVal == Const.MINUTE_MAX
										&& hour > Const.HOUR_MIN) {
									hour --;
									views.hourPicker.setValue(hour);
								}
							}
							else if (getMode(TimePickerHelper.this) == PickerModes.ALARM) {
								// Crossing between 11 and 12 on a 12-hour clock flips AM/PM
								if (oldVal == Const.MINUTE_MAX && newVal == Const.MINUTE_MIN) {
									// In alarm mode, a forward wrap raises the hour by one. On a
									// 12-hour clock, going from 11 to 12 also toggles AM/PM, so
									// 11:55 PM becomes 12:00 AM.
									views.hourPicker.setValue(hour + 1);
									if (!is24Hour && hour == 11
											&& views.hourPicker.getValue() == Const.HOUR_12_MAX) {
										int amPmValue = views.amPmPicker.getValue();
										views.amPmPicker.setValue(amPmValue > Const.AM_PM_MIN ?
												Const.AM_PM_MIN : Const.AM_PM_MAX);
									}
								}
								else if (oldVal == Const.MINUTE_MIN && newVal == Const.MINUTE_MAX) {
									// A backward wrap lowers the hour, so 12:00 AM becomes 11:55
									// PM.
									views.hourPicker.setValue(hour - 1);
									if (!is24Hour && hour == Const.HOUR_12_MAX
											&& views.hourPicker.getValue() == 11) {
										int amPmValue = views.amPmPicker.getValue();
										views.amPmPicker.setValue(amPmValue > Const.AM_PM_MIN ?
												Const.AM_PM_MIN : Const.AM_PM_MAX);
									}
								}
							}
						}
						else if (picker.getId() == ViewIds.hourPicker && !is24Hour
								&& getMode(TimePickerHelper.this) == PickerModes.ALARM
								&& (oldVal == 11 && newVal == Const.HOUR_12_MAX
										|| oldVal == Const.HOUR_12_MAX && newVal == 11)) {
							// Scrolling the hour picker itself across 11 and 12 in a 12-hour alarm
							// flips AM/PM in the same way. This branch runs only in 12-hour mode,
							// because only then is the listener attached to the hour picker.
							int amPmValue = views.amPmPicker.getValue();
							views.amPmPicker.setValue(amPmValue > Const.AM_PM_MIN ?
									Const.AM_PM_MIN : Const.AM_PM_MAX);
						}
					}
				};
		views.minutePicker.setOnValueChangedListener(onValueChangeListener);
		if (!is24Hour) {
			views.hourPicker.setOnValueChangedListener(onValueChangeListener);
		}
		views.durationPicker.setMinValue(1);
		views.durationPicker.setMaxValue(Const.DURATION_MAX);
		// The labels are indexed by PickerModes value, so the array must list off, lead time,
		// alarm and duration in that order.
		final CharSequence[] options = context.getResources().getTextArray(AttrIds.timerOptions);
		CharSequence longestOption = Const.EMPTY_STRING;
		for (CharSequence nextOption : options) {
			if (nextOption.length() > longestOption.length()) longestOption = nextOption;
		}
		// The longest label by character count goes on the width text view, giving it a width that
		// fits any option.
		sidePanelWidthProvider.setText(longestOption);
		savedHour = Const.HOUR_24_MIN;
		// The default lead time is 0 hours at index 6, which is 30 minutes.
		savedMinute = 6;
		Calendar calendar = Calendar.getInstance();
		// A positive duration preselects duration mode. Otherwise the duration picker shows 11 and
		// the mode stays unset for now.
		if (durationMinutes > 0) {
			views.durationRow.setVisibility(View.VISIBLE);
			views.durationPicker.setValue(durationMinutes);
			selection.selected = PickerModes.DURATION;
		}
		else {
			views.durationPicker.setValue(Const.DURATION_DEFAULT);
			selection.selected = PickerModes.UNSET;
		}
		boolean isScheduled = true;
		long timeToAlarm = endTimeMillis - calendar.getTimeInMillis();
		// A future end time overrides a duration. The alarm takes that time, and the lead-time
		// pair takes what remains, rounded down to 5 minutes: 97 minutes gives savedHour 1 and
		// index 7, which is 35.
		if (timeToAlarm > 0) {
			isScheduled = false;
			views.alarmRow.setVisibility(View.VISIBLE);
			calendar.setTimeInMillis(endTimeMillis);
			long minutesLeft = timeToAlarm / 1000 / 60;
			savedHour = (int) (minutesLeft / 60);
			savedMinute = (int) (minutesLeft % 60 / 5);
			selection.selected = PickerModes.ALARM;
		}
		if (isScheduled) calendar.add(Calendar.MINUTE, 30);
		// The minute is rounded up to a multiple of 5 to fit the picker: 10:42 becomes 10:45, and
		// 10:58 rolls over to 11:00.
		int remainder = calendar.get(Calendar.MINUTE) % 5;
		if (remainder > 0) {
			calendar.add(Calendar.MINUTE, 5 - remainder);
		}
		if (is24Hour) hour = calendar.get(Calendar.HOUR_OF_DAY);
		else {
			// Calendar.HOUR gives 0 to 11, and AM_PM gives 0 for AM and 1 for PM, matching the
			// picker's AM/PM order.
			hour = calendar.get(Calendar.HOUR);
			views.amPmPicker.setValue(calendar.get(Calendar.AM_PM));
		}
		minute = calendar.get(Calendar.MINUTE) / 5;
		// UNSET lasts only until here, so with no duration and no future end the dialog opens in
		// off mode.
		if (selection.selected <= PickerModes.UNSET) selection.selected = PickerModes.OFF;
		setButtonLabel(btnOption, options, selection.selected);
		updatePickers(views, selection.selected, is24Hour, formatter);
		btnOption.setOnClickListener(new OnPresetClickListener(
			this, btnOption, context, options, selection, views, is24Hour, formatter));
		holder
			.setPositiveButton(StringIds.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int selected = selection.selected;
					Calendar calendar = Calendar.getInstance();
					// currentTime and every end time come from this one calendar with its seconds
					// zeroed, so their difference is a whole number of minutes.
					calendar.set(Calendar.SECOND, 0);
					long currentTime = calendar.getTimeInMillis(), endTime = -1;
					int durationMinutes = -1;
					// Lead time is now plus the chosen hours and minutes, rounded up to 5 minutes:
					// 10:42 plus 1:30 is 12:12, which becomes 12:15.
					if (selected == PickerModes.LEAD_TIME) {
						calendar.add(Calendar.HOUR, views.hourPicker.getValue());
						calendar.add(Calendar.MINUTE, views.minutePicker.getValue() * 5);
						int remainder = calendar.get(Calendar.MINUTE) % 5;
						if (remainder > 0) {
							calendar.add(Calendar.MINUTE, 5 - remainder);
						}
						endTime = calendar.getTimeInMillis();
					}
					else if (selected == PickerModes.ALARM) {
						int hour = views.hourPicker.getValue();
						// 12-hour to 24-hour conversion: 12 AM becomes 0, and PM adds 12 except to
						// 12, so 3 PM is 15 and 12 PM stays 12.
						if (!is24Hour) {
							hour = views.hourPicker.getValue();
							if (views.amPmPicker.getValue() == 0) {
								if (hour == Const.HOUR_12_MAX) hour = 0;
							}
							else {
								if (hour != Const.HOUR_12_MAX) hour += Const.HOUR_12_MAX;
							}
						}
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, views.minutePicker.getValue() * 5);
						endTime = calendar.getTimeInMillis();
						// A time already past today moves to tomorrow, for example 06:00 picked at
						// 22:10.
						if (endTime < currentTime) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							endTime = calendar.getTimeInMillis();
						}
					}
					else if (selected == PickerModes.DURATION) {
						durationMinutes = views.durationPicker.getValue();
					}
					String timeOption = LocaleHelper.getString(context, StringIds.timerLabel) + ": ";
					// endTime and durationMinutes stay -1 unless their mode set them, so both
					// being negative means off. A 12:15 end at 10:42 is shown as 1 hour 33
					// minutes.
					if (endTime < 0 && durationMinutes < 0) {
						timeOption += LocaleHelper.getString(context, StringIds.timerOff);
					}
					else if (endTime > 0) {
						long leadTime = (endTime - currentTime) / 1000 / 60;
						int hours = (int) (leadTime / 60);
						int minutes = (int) (leadTime % 60);
						timeOption += LocaleHelper.getFormattedString(context,
								StringIds.timerTimeFormat, hours, minutes);
					}
					else if (durationMinutes > 0) {
						timeOption += LocaleHelper.getFormattedString(context,
								StringIds.timerDurationFormat, durationMinutes);
					}
					else timeOption = null;
					alarmListener.onAlarmSet(endTime, durationMinutes, timeOption);
				}
			})
			.setNegativeButton(StringIds.cancel)
			.setOnThemeApply((dialog, textColor, bgColor) -> syncTimeDisplay(views, btnOption, dialog, textColor, bgColor))
			.show();
	}

	/**
	 * Applies the dialog theme: the label texts and all four pickers get the dialog's color for
	 * one attribute index, and the mode button is styled with the text color.
	 */
	private static void syncTimeDisplay(PickerViews views, Button buttonOpenListDialog,
			ThemeColors dialog, int textColor, int bgColor) {
		ThemeTints.tintTextViewsByAttr(dialog, textColor, 29,
			views.hoursText, views.colonText, views.amPmText);
		int primary_action = dialog.getColor(29);
		ThemeTints.tintNumberPicker(dialog, views.hourPicker, primary_action);
		ThemeTints.tintNumberPicker(dialog, views.minutePicker, primary_action);
		ThemeTints.tintNumberPicker(dialog, views.amPmPicker, primary_action);
		ThemeTints.tintNumberPicker(dialog, views.durationPicker, primary_action);
		ThemeTints.styleButtons(dialog, textColor, buttonOpenListDialog);
	}

	/**
	 * Lays out the pickers for a mode. For the two time modes, it first stores the shared pickers'
	 * values into the pair of the mode last shown and then loads the new mode's pair, so going
	 * from alarm to lead time and back keeps both sets.
	 */
	private void updatePickers(PickerViews views, int currentMode, boolean is24Hour,
			NumberPicker.Formatter formatter) {
		int alarmVisibility = View.INVISIBLE, durationVisibility;
		switch (currentMode) {
		case PickerModes.LEAD_TIME:
		case PickerModes.ALARM:
			// mode changes only here, so after a switch to duration or off it still names the last
			// time mode, whose pair the pickers still hold.
			if (this.mode == PickerModes.ALARM) {
				this.hour = views.hourPicker.getValue();
				this.minute = views.minutePicker.getValue();
			}
			else if (this.mode == PickerModes.LEAD_TIME) {
				this.savedHour = views.hourPicker.getValue();
				this.savedMinute = views.minutePicker.getValue();
			}
			this.mode = currentMode;
			int hour = this.hour, minute = this.minute, visibility;
			if (this.mode == PickerModes.LEAD_TIME) {
				visibility = View.VISIBLE;
				hour = this.savedHour;
				minute = this.savedMinute;
			}
			else visibility = View.GONE;
			// Zero-padded hours are used only for a 24-hour alarm. A 12-hour alarm limits hours to
			// 1 to 12, while lead time and a 24-hour alarm use 0 to 23.
			formatter = currentMode == PickerModes.ALARM && is24Hour ? formatter : null;
			int maxHour = currentMode != PickerModes.LEAD_TIME && !is24Hour ?
					Const.HOUR_12_MAX : Const.HOUR_24_MAX;
			int minHour = currentMode != PickerModes.LEAD_TIME && !is24Hour ?
					Const.HOUR_12_MIN : Const.HOUR_24_MIN;
			views.hourPicker.setFormatter(formatter);
			// The range is set before the values, so the values are checked against the new mode's
			// bounds.
			views.hourPicker.setMinValue(minHour);
			views.hourPicker.setMaxValue(maxHour);
			// Apply settings to pickers
			views.minutePicker.setValue(minute);
			views.hourPicker.setValue(hour);
			// Lead time shows the hours and colon texts and hides amPmText, and alarm mode does
			// the opposite. The AM/PM picker appears only for a 12-hour alarm.
			views.hoursText.setVisibility(visibility);
			views.colonText.setVisibility(visibility);
			views.amPmText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
			views.amPmPicker.setVisibility(
					!(currentMode == PickerModes.LEAD_TIME || is24Hour) ?
					View.VISIBLE : View.GONE);
			alarmVisibility = View.VISIBLE;
			durationVisibility = View.INVISIBLE;
			break;
		case PickerModes.DURATION:
			durationVisibility = View.VISIBLE;
			break;
		default:
			durationVisibility = View.INVISIBLE;
		}
		views.alarmRow.setVisibility(alarmVisibility);
		views.durationRow.setVisibility(durationVisibility);
		// Show or hide hour and minute pickers
		boolean hideRows = alarmVisibility == durationVisibility;
		views.hourRow.setVisibility(hideRows ? View.GONE : View.VISIBLE);
		views.minuteRow.setVisibility(hideRows ? View.GONE : View.VISIBLE);
	}

	private void setButtonLabel(Button button, CharSequence[] options, int index) {
		button.setText(LocaleHelper.getString(button.getContext(), StringIds.timerLabel) +
				": " + options[index]);
	}

	/**
	 * These accessors let the outside listeners read mode and reach the private updatePickers and
	 * setButtonLabel.
	 */
	static int getMode(TimePickerHelper source) {
		return source.mode;
	}

	static void refreshPickers(TimePickerHelper source, PickerViews views, int currentMode,
			boolean is24Hour, NumberPicker.Formatter formatter) {
		source.updatePickers(views, currentMode, is24Hour, formatter);
	}

	static void refreshButtonLabel(
			TimePickerHelper source, Button button, CharSequence[] options, int index) {
		source.setButtonLabel(button, options, index);
	}

	/**
	 * Holds the chosen mode, shared by the confirm handler and both preset listeners, so a pick in
	 * the mode dialog is seen at confirm.
	 */
	static class SelectionState {
		int selected;

		private SelectionState() {}
	}

	static class PickerViews {
		final View alarmRow, durationRow, hourRow, minuteRow;
		final NumberPicker hourPicker, minutePicker, amPmPicker, durationPicker;
		final TextView hoursText, colonText, amPmText;

		public PickerViews(View timePicker) {
			alarmRow = timePicker.findViewById(ViewIds.alarmRow);
			durationRow = timePicker.findViewById(ViewIds.durationRow);
			hourPicker = (NumberPicker) timePicker.findViewById(ViewIds.hourPicker);
			minutePicker = (NumberPicker) timePicker.findViewById(ViewIds.minutePicker);
			amPmPicker = (NumberPicker) timePicker.findViewById(ViewIds.amPmPicker);
			durationPicker = (NumberPicker) timePicker.findViewById(ViewIds.durationPicker);
			hoursText = (TextView) timePicker.findViewById(ViewIds.hoursText);
			colonText = (TextView) timePicker.findViewById(ViewIds.colonText);
			amPmText = (TextView) timePicker.findViewById(ViewIds.amPmText);
			hourRow = timePicker.findViewById(ViewIds.hourRow);
			minuteRow = timePicker.findViewById(ViewIds.minuteRow);
		}
	}

	/**
	 * Mode values double as indexes into the options array, and UNSET only marks that show hasn't
	 * settled on a mode yet.
	 */
	static class PickerModes {
		static final int UNSET = -1, OFF = 0, LEAD_TIME = 1, ALARM = 2, DURATION = 3;
	}

	static class Const {
		static final int
				MINUTE_MIN = 0,
				MINUTE_MAX = 11,
				HOUR_MIN = 0,
				HOUR_12_MIN = 1,
				HOUR_24_MIN = 0,
				HOUR_24_MAX = 23,
				HOUR_12_MAX = 12,
				AM_PM_MIN = 0,
				AM_PM_MAX = 1,
				DURATION_MAX = 200,
				DURATION_DEFAULT = 11,
				MAX_MINUTE_INDEX = 11;
		static final String
				EMPTY_STRING = "";
		static final String[]
				MINUTE_DISPLAY_VALUES = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"},
				AM_PM_DISPLAY_VALUES = {"AM", "PM"};
	}

	/**
	 * Receives the end time in epoch milliseconds or -1, the duration in minutes or -1, and a
	 * label for the setting.
	 */
	public interface OnAlarmSetListener {
		void onAlarmSet(long endTimeMillis, int durationMinutes, String message);
	}
}
