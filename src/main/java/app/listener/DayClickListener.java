package app.listener;

/** Told which day of the month (1-based) was tapped. */
public interface DayClickListener {
    void onDayClicked(int day);
}
