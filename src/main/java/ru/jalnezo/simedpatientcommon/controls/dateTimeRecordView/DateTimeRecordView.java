/*
 * Turns server lists of free dates and schedule cells into two rows of checkable chips and reports
 * the user's picks through three listener interfaces. setFreeDates parses, sorts and groups the
 * dates by month, and showMonth redraws the chips of the month on screen. A date tap goes through
 * selectDate, which clears the time cells and tells the date listener; the cells of a date arrive
 * separately through setTimes. Time chips add or remove cells in selectedTimes, and
 * notifyTimeSelection reports each change. The updatingChips flag separates redraws from user
 * taps.
 */
package ru.jalnezo.simedpatientcommon.controls.dateTimeRecordView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.databinding.ViewDateTimeRecordBinding;

/**
 * Выбор даты и времени записи на приём. Свободные даты показываются чипами по месяцам (стрелки
 * листают месяцы, в которых есть свободные даты), для выбранной даты - чипы свободного времени;
 * можно выбрать несколько ячеек времени. Даты передаются и возвращаются в том виде, в каком их
 * прислал сервер ("yyyy-MM-dd").
 */
public class DateTimeRecordView extends FrameLayout {

    /** Ячейка расписания: дата, начало и конец приёма, признак свободной ячейки. */
    public static class DateTimeReceptionRecordCell {
        public String date;
        public String time_start;
        public String time_end;
        /**
         * Only cells with free set get a chip; setTimes drops the rest.
         */
        public boolean free;

        public DateTimeReceptionRecordCell() {
        }

        /** Одна и та же ячейка: та же дата и то же время начала и конца. */
        boolean isSameCell(DateTimeReceptionRecordCell other) {
            // Compares fields because the class keeps the identity equals of Object; used to match
            // restored cells against the ones on screen.
            return other != null
                    && Objects.equals(date, other.date)
                    && Objects.equals(time_start, other.time_start)
                    && Objects.equals(time_end, other.time_end);
        }
    }

    /** Выбрана дата (строка даты в формате сервера). */
    public interface OnDateSelectionChanged {
        void onDateSelection(String date_start);
    }

    /** Изменился набор выбранных ячеек времени (в порядке времени; пустой - ничего не выбрано). */
    public interface OnTimeSelectionChanged {
        void onTimeSelection(List<DateTimeReceptionRecordCell> cellList);
    }

    /** На выбранную дату приём идёт без времени: у её ячеек нет времени начала. */
    public interface OnDateWithoutTimeChanged {
        void onDateWithoutTime(String date);
    }

    /**
     * Parsed with Locale.US, so the digits and separators the parser expects do not depend on the
     * device locale.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";

    private ViewDateTimeRecordBinding binding;

    private OnDateSelectionChanged onDateSelectionChangedListener;
    private OnTimeSelectionChanged onTimeSelectionChangedListener;
    private OnDateWithoutTimeChanged onDateWithoutTimeChangedListener;

    /** Свободные даты по возрастанию. */
    private final List<FreeDate> freeDates = new ArrayList<>();
    /** Месяцы (год * 12 + месяц), в которых есть свободные даты, по возрастанию. */
    private final List<Integer> months = new ArrayList<>();
    /**
     * Index into months of the month on screen; it is -1 only while months is empty.
     */
    private int monthIndex = -1;
    /**
     * Set by setStartDate; it picks the month shown when the dates change.
     */
    private Date startDate;

    /**
     * Server string of the chosen date, null until one is picked; when set without validation it
     * may lie outside freeDates.
     */
    private String selectedDate;
    /** Свободные ячейки выбранной даты, по времени. */
    private final List<DateTimeReceptionRecordCell> times = new ArrayList<>();
    /**
     * Holds the same instances as times, so contains and remove here rely on identity.
     */
    private final List<DateTimeReceptionRecordCell> selectedTimes = new ArrayList<>();

    /** Пока true, смена отметки чипа - программная, а не выбор пользователя. */
    private boolean updatingChips = false;

    /**
     * Keeps the server string, which is returned to listeners unchanged, next to the parsed Date
     * used for sorting and month grouping.
     */
    private static class FreeDate {
        final String value;
        final Date date;

        FreeDate(String value, Date date) {
            this.value = value;
            this.date = date;
        }
    }

    public DateTimeRecordView(Context context) {
        super(context);
        init(context);
    }

    public DateTimeRecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateTimeRecordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as parent and attaches the result, so the layout's views become
        // this FrameLayout's children.
        binding = ViewDateTimeRecordBinding.inflate(LayoutInflater.from(context), this, true);
        // Arrow clicks may pass -1 or months.size(); showMonth clamps both.
        binding.ivLeft.setOnClickListener(v -> showMonth(monthIndex - 1));
        binding.ivRight.setOnClickListener(v -> showMonth(monthIndex + 1));
        binding.pbDate.setVisibility(GONE);
        binding.pbTime.setVisibility(GONE);
        // With no months yet, this shows the no-free-dates title and dims both arrows.
        showMonth(-1);
    }

    public void setOnDateSelectionChangedListener(OnDateSelectionChanged listener) {
        onDateSelectionChangedListener = listener;
    }

    public void setOnTimeSelectionChangedListener(OnTimeSelectionChanged listener) {
        onTimeSelectionChangedListener = listener;
    }

    public void setOnDateWithoutTimeChangedListener(OnDateWithoutTimeChanged listener) {
        onDateWithoutTimeChangedListener = listener;
    }

    /** Пока даты загружаются, вместо них показывается индикатор. */
    public void datesLoadingStateChanged(boolean isLoading) {
        binding.pbDate.setVisibility(isLoading ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the group's space, so the layout does not jump when
        // loading ends.
        binding.chipGroupDate.setVisibility(isLoading ? INVISIBLE : VISIBLE);
        binding.ivLeft.setEnabled(!isLoading);
        binding.ivRight.setEnabled(!isLoading);
    }

    /** Пока время загружается, вместо него показывается индикатор. */
    public void timesLoadingStateChanged(boolean isLoading) {
        binding.pbTime.setVisibility(isLoading ? VISIBLE : GONE);
        binding.chipGroupTime.setVisibility(isLoading ? INVISIBLE : VISIBLE);
    }

    /**
     * Свободные даты (строки дат сервера, порядок любой). Выбор даты и времени сбрасывается,
     * показывается месяц начальной даты (setStartDate) или первый месяц со свободными датами.
     */
    public void setFreeDates(ArrayList<String> dates) {
        // Listeners hear nothing of this reset, so a time selection dropped here is not reported.
        freeDates.clear();
        months.clear();
        if (dates != null) {
            for (String value : dates) {
                Date date = parseDate(value);
                // Null or unparsable strings are skipped without notice.
                if (date != null) freeDates.add(new FreeDate(value, date));
            }
        }
        Collections.sort(freeDates, (a, b) -> a.date.compareTo(b.date));
        // The dates are sorted, so months come out ascending with equal months next to each other,
        // and contains keeps each month once.
        for (FreeDate freeDate : freeDates) {
            int month = monthKey(freeDate.date);
            if (!months.contains(month)) months.add(month);
        }
        selectedDate = null;
        clearTimes();
        // Opens on the start date's month, or on the first month, without picking any date.
        showMonth(startMonthIndex());
    }

    /**
     * Ближайший свободный день: календарь открывается на его месяце. null - на первом месяце
     * со свободными датами.
     */
    public void setStartDate(@Nullable Date date) {
        startDate = date;
        // Moves the calendar only while no date is picked, so it never pulls away from the month
        // of the user's choice.
        if (selectedDate == null) showMonth(startMonthIndex());
    }

    /**
     * Выбирает дату без проверки, что она есть среди свободных (например, восстановленную), и
     * сообщает о выборе слушателю, как выбор пользователя.
     */
    public void setSelectedDateWithoutValidation(String date) {
        // Tells the date listener even when the date equals the one already selected.
        selectDate(date);
        Date parsed = parseDate(date);
        if (parsed != null) {
            int index = months.indexOf(monthKey(parsed));
            if (index >= 0) {
                showMonth(index);
                return;
            }
        }
        // A date outside every free month, or one that fails to parse, leaves the calendar on the
        // current month, which is redrawn to drop the old check.
        showMonth(monthIndex);
    }

    /**
     * Свободное время выбранной даты (ячейки; занятые не показываются). Если у ячеек даты нет
     * времени, сообщает слушателю OnDateWithoutTimeChanged.
     */
    public void setTimes(@Nullable List<DateTimeReceptionRecordCell> cells) {
        times.clear();
        // The old selection is cleared without telling the time listener.
        selectedTimes.clear();
        boolean hasCells = false;
        boolean hasTime = false;
        if (cells != null) {
            for (DateTimeReceptionRecordCell cell : cells) {
                if (cell == null || !cell.free) continue;
                hasCells = true;
                // Cells with a blank start time count as free but get no chip.
                if (cell.time_start != null && !cell.time_start.trim().isEmpty()) {
                    hasTime = true;
                    times.add(cell);
                }
            }
        }
        // Sorts as strings: zero-padded "09:30" comes before "10:00", while "9:30" would come
        // after it.
        Collections.sort(times, (a, b) -> a.time_start.compareTo(b.time_start));
        showTimes();
        // Fires only when some free cell exists, none of them has a start time and a date is
        // chosen; an empty or fully busy list only shows the no-time text.
        if (hasCells && !hasTime && selectedDate != null && onDateWithoutTimeChangedListener != null) {
            onDateWithoutTimeChangedListener.onDateWithoutTime(selectedDate);
        }
    }

    /**
     * Отмечает ячейки времени из списка (например, восстановленные), которые есть среди
     * показанных, и сообщает о выборе слушателю. null или пустой список снимает выбор.
     */
    public void setSelectedTimeList(@Nullable List<DateTimeReceptionRecordCell> cells) {
        selectedTimes.clear();
        if (cells != null) {
            // Walks the shown cells and keeps those instances rather than the passed ones, so the
            // identity checks on selectedTimes keep working; passed cells that are not on screen
            // are dropped.
            for (DateTimeReceptionRecordCell cell : times) {
                for (DateTimeReceptionRecordCell selected : cells) {
                    if (cell.isSameCell(selected)) {
                        selectedTimes.add(cell);
                        break;
                    }
                }
            }
        }
        showTimes();
        // Reports even when the list ends up empty, so the listener learns the selection was
        // cleared.
        notifyTimeSelection();
    }

    private void selectDate(String date) {
        selectedDate = date;
        // время прежней даты к новой не относится: выбор времени снимается
        boolean hadSelectedTimes = !selectedTimes.isEmpty();
        clearTimes();
        // The time listener gets an empty list only if something had been selected, and it hears
        // this before the date listener does.
        if (hadSelectedTimes) notifyTimeSelection();
        if (onDateSelectionChangedListener != null) {
            onDateSelectionChangedListener.onDateSelection(date);
        }
    }

    private void clearTimes() {
        times.clear();
        selectedTimes.clear();
        showTimes();
    }

    private int startMonthIndex() {
        if (months.isEmpty()) return -1;
        if (startDate != null) {
            int start = monthKey(startDate);
            for (int i = 0; i < months.size(); i++) {
                // Returns the first month at or after the start date's month: month keys [3, 7, 9]
                // with start key 5 give index 1, while a start after every month, or no start,
                // gives 0.
                if (months.get(i) >= start) return i;
            }
        }
        return 0;
    }

    /** Показывает чипы свободных дат месяца с номером index в списке months. */
    private void showMonth(int index) {
        if (months.isEmpty()) {
            monthIndex = -1;
            binding.tvFrameFreeDate.setText("Нет свободных дат");
        } else {
            // Clamps the index: with three months, -1 becomes 0 and 5 becomes 2.
            monthIndex = Math.max(0, Math.min(index, months.size() - 1));
            int month = months.get(monthIndex);
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Month keys store the zero-based Calendar month, so month / 12 and month % 12 map
            // straight back to year and month.
            calendar.set(month / 12, month % 12, 1);
            // LLLL is the standalone month name, which in Russian is the nominative form used as a
            // title; the next line capitalizes its first letter.
            String title = new SimpleDateFormat("LLLL yyyy", new Locale("ru")).format(calendar.getTime());
            binding.tvFrameFreeDate.setText(title.substring(0, 1).toUpperCase(new Locale("ru")) + title.substring(1));
        }
        binding.ivLeft.setAlpha(monthIndex > 0 ? 1f : 0.3f);
        // The arrows are only dimmed at the ends, not disabled, and clamping makes their extra
        // clicks redraw the same month.
        binding.ivRight.setAlpha(monthIndex >= 0 && monthIndex < months.size() - 1 ? 1f : 0.3f);

        updatingChips = true;
        binding.chipGroupDate.removeAllViews();
        if (monthIndex >= 0) {
            int month = months.get(monthIndex);
            SimpleDateFormat chipFormat = new SimpleDateFormat("d MMMM, EE", new Locale("ru"));
            for (FreeDate freeDate : freeDates) {
                if (monthKey(freeDate.date) != month) continue;
                Chip chip = newChip(chipFormat.format(freeDate.date));
                chip.setChecked(freeDate.value.equals(selectedDate));
                chip.setOnClickListener(v -> {
                    // повторное нажатие на выбранную дату оставляет её выбранной
                    if (!freeDate.value.equals(selectedDate)) selectDate(freeDate.value);
                    // A checkable chip toggles itself on click, so redrawing resets every check
                    // from selectedDate: the tapped chip stays checked and the previous one
                    // clears.
                    showMonth(monthIndex);
                });
                binding.chipGroupDate.addView(chip);
            }
        }
        updatingChips = false;
    }

    /** Показывает чипы свободного времени выбранной даты с отметками выбранных ячеек. */
    private void showTimes() {
        updatingChips = true;
        binding.chipGroupTime.removeAllViews();
        for (DateTimeReceptionRecordCell cell : times) {
            String text = cell.time_start;
            Chip chip = newChip(text);
            chip.setChecked(selectedTimes.contains(cell));
            chip.setOnCheckedChangeListener((button, isChecked) -> {
                // Check changes that happen while chips are being rebuilt are ignored, so only
                // user taps change selectedTimes.
                if (updatingChips) return;
                if (isChecked) {
                    if (!selectedTimes.contains(cell)) selectedTimes.add(cell);
                } else {
                    selectedTimes.remove(cell);
                }
                notifyTimeSelection();
            });
            binding.chipGroupTime.addView(chip);
        }
        updatingChips = false;
        // The no-free-time note appears only once a date is chosen and none of its cells has a
        // shown time.
        if (selectedDate == null) {
            binding.tvFrameTime.setText("Время приёма");
        } else if (times.isEmpty()) {
            binding.tvFrameTime.setText("Время приёма: нет свободного времени");
        } else {
            binding.tvFrameTime.setText("Время приёма");
        }
    }

    private void notifyTimeSelection() {
        if (onTimeSelectionChangedListener == null) return;
        // Builds a fresh list on each call, so the listener may keep it.
        List<DateTimeReceptionRecordCell> result = new ArrayList<>();
        // в порядке времени, а не в порядке нажатий
        for (DateTimeReceptionRecordCell cell : times) {
            if (selectedTimes.contains(cell)) result.add(cell);
        }
        onTimeSelectionChangedListener.onTimeSelection(result);
    }

    private Chip newChip(String text) {
        Chip chip = new Chip(getContext());
        chip.setChipDrawable(ChipDrawable.createFromAttributes(getContext(), null, 0,
                com.google.android.material.R.style.Widget_MaterialComponents_Chip_Choice));
        chip.setText(text);
        chip.setCheckable(true);
        // Each chip is checkable but shows no check icon.
        chip.setCheckedIconVisible(false);
        return chip;
    }

    private static int monthKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // December of year Y gives Y*12 + 11 and the next January gives (Y+1)*12, one more, so
        // keys sort in time order; the default time zone decides the month.
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /** Дата сервера: "yyyy-MM-dd", возможно со временем ("yyyy-MM-ddTHH:mm:ss"); иначе "dd.MM.yyyy". */
    @Nullable
    private static Date parseDate(@Nullable String value) {
        if (value == null) return null;
        String text = value.trim();
        try {
            // A dash at index 4 marks the server form; only the first ten characters are parsed,
            // so any time part is ignored.
            if (text.length() >= 10 && text.charAt(4) == '-') {
                return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text.substring(0, 10));
            }
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
            // month instead of failing.
            return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
