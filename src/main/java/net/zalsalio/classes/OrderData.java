/*
 * Keeps the moments an order was given, reached, started and finished, and derives durations from
 * them. Each getter substitutes the current time for a missing moment, so the durations of an
 * unfinished order keep growing with the clock instead of failing.
 */
package net.zalsalio.classes;

import java.io.Serializable;
import java.sql.Timestamp;

import net.zalsalio.simple.support.library.utils.Dates;

public class OrderData implements Serializable {
    private Timestamp givenAt;
    public Timestamp arrivedAt;
    public Timestamp executingAt;
    public Timestamp finishedAt;

    public Timestamp getFinishedAt() {
        return finishedAt != null ? finishedAt : new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getGivenAt() {
        return givenAt != null ? givenAt : new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getArrivedAt() {
        return arrivedAt != null ? arrivedAt : new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getExecutingAt() {
        return executingAt != null ? executingAt : new Timestamp(System.currentTimeMillis());
    }

    public long getElapsedTimeMsec() {
        // Total time from given to finished, in milliseconds.
        return getFinishedAt().getTime() - getGivenAt().getTime();
    }

    public long getArriveTime() {
        return getArrivedAt().getTime() - getGivenAt().getTime();
    }

    public long getExecutingTime() {
        // The start of execution falls back to arrival, then to the given time; e.g. given 10:00,
        // arrived 10:05, no executing, finished 10:30 yields 25 minutes.
        return getFinishedAt().getTime() - (executingAt != null ? executingAt.getTime() : arrivedAt != null ? arrivedAt.getTime() : getGivenAt().getTime());
    }

    public long getWaitTime() {
        // Both ends default to now, so with neither set the wait is near zero, and with arrival
        // set but no start it counts up.
        return getExecutingAt().getTime() - getArrivedAt().getTime();
    }

    public String getFinishedAtTime() {
        // Formats the duration from given to finished as hours and minutes; for example, 5400000
        // ms gives 1:30.
        return Dates.makeHMString(getElapsedTimeMsec());
    }
}
