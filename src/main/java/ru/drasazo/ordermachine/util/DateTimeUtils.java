/*
 * Formats dates for display and holds a shared timestamp pattern. dateToString gives the day, a
 * localized month name and 24-hour time, and dateToTime gives only the time. Both read fields
 * through the default Calendar, so the output follows the device's time zone.
 */
package ru.drasazo.ordermachine.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;

public class DateTimeUtils {
	/**
	 * The Z letter writes the zone offset as digits without a colon, in the form +0300.
	 */
	public static SimpleDateFormat ISO8601_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static String dateToString(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String month;
		// Month names come from string resources through MyApp.get(), so the application instance
		// must exist before this is called.
		switch (cal.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				month = MyApp.get().getResources().getString(R.string.datetime_january);
				break;
			case Calendar.FEBRUARY:
				month = MyApp.get().getResources().getString(R.string.datetime_february);
				break;
			case Calendar.MARCH:
				month = MyApp.get().getResources().getString(R.string.datetime_mart);
				break;
			case Calendar.APRIL:
				month = MyApp.get().getResources().getString(R.string.datetime_april);
				break;
			case Calendar.MAY:
				month = MyApp.get().getResources().getString(R.string.datetime_may);
				break;
			case Calendar.JUNE:
				month = MyApp.get().getResources().getString(R.string.datetime_june);
				break;
			case Calendar.JULY:
				month = MyApp.get().getResources().getString(R.string.datetime_july);
				break;
			case Calendar.AUGUST:
				month = MyApp.get().getResources().getString(R.string.datetime_august);
				break;
			case Calendar.SEPTEMBER:
				month = MyApp.get().getResources().getString(R.string.datetime_september);
				break;
			case Calendar.OCTOBER:
				month = MyApp.get().getResources().getString(R.string.datetime_october);
				break;
			case Calendar.NOVEMBER:
				month = MyApp.get().getResources().getString(R.string.datetime_november);
				break;
			case Calendar.DECEMBER:
				month = MyApp.get().getResources().getString(R.string.datetime_december);
				break;
			// A month value outside the twelve cases leaves the name empty instead of failing.
			default:
				month = "";
		}

		// Only minutes are padded: 5 becomes "05". Hours stay unpadded, so the result is 9:05, not
		// 09:05.
		String minutes = (cal.get(Calendar.MINUTE) >= 10) ?
				String.valueOf(cal.get(Calendar.MINUTE)) :
				String.format("0%d", cal.get(Calendar.MINUTE));

		// For the 3rd day of the fourth month at 14:07, this yields "3 <april string>, 14:07".
		return String.format("%d %s, %d:%s",
				cal.get(Calendar.DATE),
				month,
				cal.get(Calendar.HOUR_OF_DAY),
				minutes);
	}

	/**
	 * Renders the time the same way as dateToString, without the date part: for example 9:05 or
	 * 14:30.
	 */
	public static String dateToTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String minutes = (cal.get(Calendar.MINUTE) >= 10) ?
				String.valueOf(cal.get(Calendar.MINUTE)) :
				String.format("0%d", cal.get(Calendar.MINUTE));

		return String.format("%d:%s", cal.get(Calendar.HOUR_OF_DAY), minutes);
	}
}
