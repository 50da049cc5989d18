package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class RarExtendedTime extends Date {

	int fraction;

	/**
	 * Sets date and time from a packed MS-DOS value.
	 * The low 16 bits hold the time: bits 0-4 seconds divided by 2,
	 * bits 5-10 minute, bits 11-15 hour.
	 * The high 16 bits hold the date: bits 0-4 day of the month,
	 * bits 5-8 month (1 = January), bits 9-15 year offset from 1980.
	 */
	public final void setDosTime(final int dosTime) {
		final int wtime = dosTime & 0xffff;
		final int wdate = (dosTime >>> 16) & 0xffff;

		// Seconds are stored halved, so only even values occur. A field value of 15 gives 30
		// seconds.
		final int sec = (wtime & 31) << 1;
		final int min = (wtime >>> 5) & 63;
		final int hour = (wtime >>> 11) & 31;

		final int day = wdate & 31;
		final int month = ((wdate >>> 5) & 15);
		// The 7-bit offset covers the years 1980 to 2107.
		final int year = 1980 + (wdate >>> 9);

		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar months are 0-based, while the packed month is 1-based.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		calendar.set(Calendar.MILLISECOND, 0);
		setTime(calendar.getTime().getTime());
		fraction = 0;
	}
}
