/*
 * Job that Cron creates fresh through a no-argument constructor for each run.
 */
package com.selleto.square.cron;

public interface CronTask {
    void execute();
}
