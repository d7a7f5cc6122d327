/*
 * Wraps a mutable Calendar to parse server date strings, shift moments, compare them and format
 * them as text with Russian month and weekday names. Parce and ParceUTC pick a SimpleDateFormat
 * pattern from the string's own shape and store the parsed instant in calendar. The add methods
 * return a new helper and leave this one unchanged. The setters and parsers change this helper in
 * place and mostly return it for chaining. Most formatting getters replace a null calendar with
 * the current moment first.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.jalnezo.simedpatientcommon.SLogger;

/**
 * Вспомогательный класс для работы с датой и временем
 */
public class DateTimeHelper {

    /**
     * Public, and most setters replace it wholesale. It starts as the construction moment in the
     * default time zone.
     */
    public Calendar calendar;
    /**
     * Each parse overwrites it with the pattern chosen by getDateFormat.
     */
    public SimpleDateFormat format;

    public DateTimeHelper() {
        calendar = GregorianCalendar.getInstance();
        format = new SimpleDateFormat();
    }

    public DateTimeHelper setTime(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
        calendar = GregorianCalendar.getInstance();
        calendar.set(year, month, dayOfMonth, hourOfDay, minute, second);
        return this;
    }

    public DateTimeHelper setTime(Date date){
        calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return this;
    }

    /**
     * The helper keeps the given Calendar object itself, so later changes made through either
     * reference are seen by both. The first assignment is overwritten at once.
     */
    public DateTimeHelper setDate(Calendar calendar) {
        this.calendar = GregorianCalendar.getInstance();
        this.calendar = calendar;
        return this;
    }

    public DateTimeHelper setDateTimeNow(){
        calendar = GregorianCalendar.getInstance();
        return this;
    }

    public DateTimeHelper setDateTimeNowNotTimeZone(){
        calendar = new GregorianCalendar();
        calendar = Calendar.getInstance(TimeZone.getTimeZone("Исландия"));
        return this;
    }

    /**
     * The fields of the current instant are read in UTC, so getTime and the date getters report
     * the UTC hour and day.
     */
    public DateTimeHelper setDateTimeNowUTC(){
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return this;
    }

    /**
     * Сравнить текущую установленную дату с переданной
     * @param helper:DateTimeHelper - с чем сравнивать?
     * @return int - результат сравнения: -1 - меньше; 0 - равны; 1 - больше
     */
    public int CompareDate(DateTimeHelper helper){
        // Result is from this helper's side: 1 when this moment is later than the other, -1 when
        // it is earlier, and 0 only when both are the same to the millisecond.
        if (this.calendar.after(helper.calendar)){
            return 1;
        } else if (this.calendar.before(helper.calendar)){
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Copies only year, month and day into a fresh calendar, so the result's time of day comes
     * from the moment of the call, not from this helper. Calendar.add rolls over months and years,
     * so adding 1 to the last day of a month gives the 1st of the next.
     */
    public DateTimeHelper addDays(int days){
        DateTimeHelper helper = new DateTimeHelper();
        Calendar calendarLocal = new GregorianCalendar();
        calendarLocal.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        calendarLocal.add(Calendar.DAY_OF_MONTH, days);

        helper.setCalendar(calendarLocal);
        return helper;
    }

    /**
     * Copies field values down to seconds, not the instant, so milliseconds come from the moment
     * of the call. A UTC helper's hour reappears unchanged in the default zone.
     */
    public DateTimeHelper addMinutes(int minutes){
        DateTimeHelper helper = new DateTimeHelper();
        Calendar calendarLocal = new GregorianCalendar();
        calendarLocal.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        calendarLocal.add(Calendar.MINUTE, minutes);

        helper.setCalendar(calendarLocal);
        return helper;
    }

    /**
     * Same copying as addMinutes, with the amount added in seconds: 90 seconds from 10:59:30 gives
     * 11:01:00.
     */
    public DateTimeHelper addSeconds(int seconds){
        DateTimeHelper helper = new DateTimeHelper();
        Calendar calendarLocal = new GregorianCalendar();
        calendarLocal.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        calendarLocal.add(Calendar.SECOND, seconds);

        helper.setCalendar(calendarLocal);
        return helper;
    }

    public Calendar getCalendar(){
        return calendar;
    }

    /**
     * Only the month is zero-padded. The 5th of March at 09:07:00 prints as the year followed by
     * "-03-5 9:7:0".
     */
    public String toString(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return String.format("%d-%s-%d %d:%d:%d", calendar.get(Calendar.YEAR),
                getMonthInt(calendar.get(Calendar.MONTH)),
                calendar.get(Calendar.DAY_OF_MONTH),

                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Produces exactly the same text as toString, unpadded day, hour, minute and second included.
     */
    public String getFullDateForSending(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return String.format("%d-%s-%d %d:%d:%d", calendar.get(Calendar.YEAR),
                getMonthInt(calendar.get(Calendar.MONTH)),
                calendar.get(Calendar.DAY_OF_MONTH),

                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Day and month are zero-padded, giving "dd-MM-yyyy", a shape getDateFormat reads back as
     * day-first.
     */
    public String getShortDate(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                getMonthInt(calendar.get(Calendar.MONTH)) + "-" +
                calendar.get(Calendar.YEAR);
    }

    /**
     * Same padding as getShortDate, with dots in place of dashes.
     */
    public String getShortDottedDate(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) + "." +
                getMonthInt(calendar.get(Calendar.MONTH)) + "." +
                calendar.get(Calendar.YEAR);
    }

    /**
     * A Monday the 5th of March gives "пн, 05-Мар".
     */
    public String getWeeklyDate(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return getWeekString(calendar.get(Calendar.DAY_OF_WEEK)) + ", " +
                getDateInt(calendar.get(Calendar.DAY_OF_MONTH)) +
                "-" + getMonthString(calendar.get(Calendar.MONTH));
    }

    /**
     * Year-first "yyyy-MM-dd", which getDateFormat recognises by its four-character first segment.
     */
    public String getShortFormattedDate(){
        if(calendar == null) {
            calendar = new GregorianCalendar();
        }
        return calendar.get(Calendar.YEAR) + "-" +
                getMonthInt(calendar.get(Calendar.MONTH)) + "-" +
                getDateInt(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The month name comes from the "MMM" pattern in the default locale; the Russian table is used
     * only if that throws. The day is not padded, and there is no null guard, so calendar must be
     * set.
     */
    public String getLongDate(){
        String monthStr;
        try {
            SimpleDateFormat month_date = new SimpleDateFormat("MMM"); 
            monthStr = month_date.format(calendar.getTime());
        } catch (Exception e){
            monthStr = getMonthString(calendar.get(Calendar.MONTH));
        }
        return calendar.get(Calendar.DAY_OF_MONTH) +
                " " + monthStr + " " + calendar.get(Calendar.YEAR);
    }

    /**
     * Uses HOUR_OF_DAY, so the result is 24-hour and padded, 9:05 giving "09:05". Seconds are
     * dropped.
     */
    public String getTime(){
        return addInsignificantZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                addInsignificantZero(calendar.get(Calendar.MINUTE));
    }

    /**
     * Pads only 0 to 9; 10 and above, and negative values, are returned as they are.
     */
    private String addInsignificantZero(int i) {
        return (i < 10 && i >= 0) ? "0" + i : "" + i;
    }

    /**
     * On null or empty input it logs and returns, leaving calendar as it was. A ParseException is
     * printed and also leaves calendar unchanged, so the helper alone does not show whether
     * parsing worked.
     */
    public void Parce(String dateTime){
        if(TextUtils.isEmpty(dateTime)){
            SLogger.e("DateTime", "Невозможно распарсить дату. Отсутствуют данные");
            return;
        }
        try {
            format = getDateFormat(dateTime);

            // время без секунд дополняем нулевыми секундами
            if(dateTime.split(":").length == 2) {
                // "dd-MM-yyyyTHH:mm" splits on ":" into two parts and gets ":00", giving the
                // seconds every time pattern needs. A date alone (one part) or a full time (three
                // parts) is left as is.
                dateTime += ":00";
            }
            // This path sets no zone on the format, so the text is read in the default time zone.
            Date date = format.parse(dateTime);
            if(this.calendar == null){
                this.calendar = new GregorianCalendar();
            }
            if (date != null) {
                // Only the instant is copied; calendar keeps its own zone for reading fields.
                this.calendar.setTimeInMillis(date.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like Parce, but the string is read as UTC and calendar is replaced by a UTC calendar, so
     * getTime reports UTC until SetDefaultTimeZone is called. Returns this on every path, with
     * calendar unchanged when parsing fails.
     */
    public DateTimeHelper ParceUTC(String dateTime){
        if (TextUtils.isEmpty(dateTime)){
            SLogger.e("DateTime", "Невозможно распарсить дату. Отсутствуют данные");
            return this;
        }
        try {
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            TimeZone utc = utcCalendar.getTimeZone();
            format = getDateFormat(dateTime);
            format.setTimeZone(utc);

            // время без секунд дополняем нулевыми секундами
            if(dateTime.split(":").length == 2) {
                dateTime += ":00";
            }
            Date date = format.parse(dateTime);
            if(date != null) {
                utcCalendar.setTimeInMillis(date.getTime());
                this.calendar = utcCalendar;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Changes only the zone used to read fields, not the instant. After ParceUTC of a 12:00 time,
     * in a zone three hours ahead getTime turns from "12:00" into "15:00".
     */
    public DateTimeHelper SetDefaultTimeZone() {
        this.calendar.setTimeZone(TimeZone.getDefault());
        return this;
    }

    /**
     * Four characters before the first "-" mean year-first, anything else day-first. Then "T"
     * picks the 'T' form, a space picks the space form, and neither picks date only. Every time
     * form expects seconds, which the callers append. Null falls back to "dd-MM-yyyy".
     */
    private SimpleDateFormat getDateFormat(String dateTime) {
        if(dateTime == null){
            return new SimpleDateFormat("dd-MM-yyyy");
        }

        String[] splits = dateTime.split("-");
        if(splits.length > 0 && splits[0].length() == 4) {

            if (dateTime.contains("T"))
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            if (dateTime.contains(" "))
                return  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            return new SimpleDateFormat("yyyy-MM-dd");

        } else {
            if (dateTime.contains("T"))
                return new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

            if (dateTime.contains(" "))
                return  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            return new SimpleDateFormat("dd-MM-yyyy");

        }
    }

    /**
     * Joins with "T", so a "dd-MM-yyyy" date and an "HH:mm" time reach the day-first 'T' pattern
     * once ":00" is added. A null time is joined as the text "null".
     */
    public void Parce(String date, String time){
        Parce(date + "T" + time);
    }

    /**
     * Pads days 1 to 9 to two digits; other values print unchanged.
     */
    private String getDateInt(int m){
        switch (m) {
            case 1:
                return "01";
            case 2:
                return "02";
            case 3:
                return "03";
            case 4:
                return "04";
            case 5:
                return "05";
            case 6:
                return "06";
            case 7:
                return "07";
            case 8:
                return "08";
            case 9:
                return "09";

            default: return  m + "";
        }
    }

    public long getTimeInMillis(){
        return calendar.getTimeInMillis();
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Integer division truncates toward zero: 150000 ms apart gives 2. A begin later than this
     * helper gives a negative result.
     */
    public long differenceInMinutes(DateTimeHelper begin){
        long tDiff = (this.getTimeInMillis() - begin.getTimeInMillis()) / 1000 / 60;
        return tDiff;
    }

    /**
     * The calendar uses the default time zone and locale.
     */
    public static DateTimeHelper fromDate(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateTimeHelper dth = new DateTimeHelper();
        dth.setCalendar(calendar);
        return dth;
    }

    public static DateTimeHelper fromTimestamp(long datecode){
        return fromDate(new Date(datecode));
    }

    /**
     * Maps Calendar's zero-based MONTH to two digits, 0 giving "01" and 11 giving "12". Any other
     * value gives an empty string.
     */
    private String getMonthInt(int m){
        switch (m) {
            case 0: return"01";
            case 1: return"02";
            case 2: return"03";
            case 3: return"04";
            case 4: return"05";
            case 5: return"06";
            case 6: return"07";
            case 7: return"08";
            case 8: return"09";
            case 9: return"10";
            case 10: return"11";
            case 11: return"12";
            default:
                return "";
        }
    }

    /**
     * Same zero-based index, mapped to Russian three-letter abbreviations; out-of-range values
     * give an empty string.
     */
    private String getMonthString(int m){
        switch (m) {
            case 0: return"Янв";
            case 1: return"Фев";
            case 2: return"Мар";
            case 3: return"Апр";
            case 4: return"Май";
            case 5: return"Июн";
            case 6: return"Июл";
            case 7: return"Авг";
            case 8: return"Сен";
            case 9: return"Окт";
            case 10: return"Ноя";
            case 11: return"Дек";
            default:
                return "";
        }
    }

    /**
     * Возвращает текстовую форму дня недели
     * @param d - день недели
     * @return String - текстовое представление сокращеное
     */
    private String getWeekString(int d){
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Values outside 0 to 7
        // give an empty string.
        switch (d) {
            case 0: return "сб";
            case 1: return "вс";
            case 2: return "пн";
            case 3: return "вт";
            case 4: return "ср";
            case 5: return "чт";
            case 6: return "пт";
            case 7: return "сб";
            default:
                return "";
        }
    }
}
