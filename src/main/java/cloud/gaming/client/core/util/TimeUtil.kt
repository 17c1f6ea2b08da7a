/*
 * Day formatting and duration helpers based on the app's resources and clock.
 */
package cloud.gaming.client.core.util

import com.netease.android.cloudgame.application.CGApp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtil {

    class DayFormat {
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    val dayFormat = DayFormat()

    /** Seconds as days, hours and minutes in the array's formats, leaving out zero parts. */
    fun formatDuration(seconds: Long, arrayRes: Int): String {
        val formats = CGApp.getAppResources().getStringArray(arrayRes)
        // Days, hours, minutes: 90061 s gives 1, 1, 1; leftover seconds are dropped.
        val parts = longArrayOf(seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60)
        val text = parts.indices.filter { parts[it] > 0 }.joinToString("") { String.format(formats[it], parts[it]) }
        // Under a minute every part is zero, so the minutes format shows 0.
        return text.ifEmpty { String.format(formats[2], 0) }
    }

    /**
     * Compares elapsed milliseconds with seven days, 604800000 ms.
     */
    fun isInLastWeek(millis: Long) = System.currentTimeMillis() - millis < 7 * 24 * 3600 * 1000L
}
