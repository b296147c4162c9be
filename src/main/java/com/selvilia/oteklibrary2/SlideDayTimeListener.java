package com.selvilia.oteklibrary2;

/**
 * Callback to be invoked when day-and-time was set.
 */
public abstract class SlideDayTimeListener {

    /**
     * Called when day-and-time was set.
     *
     * @param hourOfDay The hour that was set
     * @param minute    The minute that was set
     * @param amPm      The AM/PM designator for the time that was set
     */
    public abstract void onDayTimeSet(int hourOfDay, int minute, int amPm);

    /**
     * Called when setting day-and-time was cancelled.
     *
     */
    public void onDayTimeCancel(){};
}
