/*
 * Lists the date ranges a user can choose from. Each option carries an integer and a string code
 * so a choice can be stored and looked up again, and asTimeFrame turns the choice into a TimeFrame
 * of start and end dates.
 */
package com.cyvodor.cairn

enum class TimeFrameOption(val value: Int, val code: String) {
    ThisMonth(0, "this_month"),
    LastMonth(1, "last_month"),
    Last30Days(2, "last_30_days"),
    ThisYear(3, "this_year"),
    LastYear(4, "last_year"),
    Last365(5, "last_365_days"),
    AllTime(6, "all_time");

    /**
     * Dates are computed at call time, so the same option gives a different range on a later day;
     * every option except LastMonth and LastYear ends today.
     */
    fun asTimeFrame(): TimeFrame {
        return when(this) {
            TimeFrameOption.ThisMonth -> TimeFrame(DateHelper.firstDayOfThisMonth(), DateHelper.today())
            TimeFrameOption.Last30Days -> TimeFrame(DateHelper.thirtyDaysAgo(), DateHelper.today())
            TimeFrameOption.LastMonth -> TimeFrame(DateHelper.firstDayLastMonth(), DateHelper.lastDayOfLastMonth())
            TimeFrameOption.ThisYear -> TimeFrame(DateHelper.jan1ThisYear(), DateHelper.today())
            TimeFrameOption.LastYear -> TimeFrame(DateHelper.jan1LastYear(), DateHelper.dec31LastYear())
            TimeFrameOption.Last365 -> TimeFrame(DateHelper.oneYearAgo(), DateHelper.today())
            TimeFrameOption.AllTime -> TimeFrame(DateHelper.year1900(), DateHelper.today())
        }
    }

    companion object {
        /**
         * Both lookups return null when nothing matches, so callers must handle an unknown stored
         * code or value.
         */
        fun from(code: String): TimeFrameOption? {
            return values().firstOrNull { it.code == code }
        }
        fun from(value: Int): TimeFrameOption? {
            return values().firstOrNull { it.value == value }
        }
    }
}
