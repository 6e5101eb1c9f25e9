/*
 * Runs CronTask classes on Quartz-style cron schedules using one scheduler thread. scheduleTask()
 * parses the expression and starts a once-per-second polling job; each tick computes the time left
 * until the next matching instant and, unless a run for that expression is already pending or in
 * progress, schedules one task run after that delay. The per-expression AtomicBoolean is set
 * before scheduling and cleared when the run ends; reset() clears all of them, and shutdown()
 * stops the executor.
 */
package com.selleto.square.cron;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Cron {

    private ScheduledExecutorService scheduler;
    private Map<String, AtomicBoolean> taskStatusMap;
    private Map<String, ExecutionTime> cronExecutionMap;

    public Cron() throws Exception {
        // Polling and task runs share this one thread, so a long task delays the next ticks of
        // every schedule.
        scheduler = Executors.newScheduledThreadPool(1); // Un singolo thread per gestire il polling
        taskStatusMap = new HashMap<>();
        cronExecutionMap = new HashMap<>();
    }

    public void scheduleTask(String cronExpression, Class<? extends CronTask> taskClass) throws Exception {
        CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
        CronParser parser = new CronParser(cronDefinition);
        com.cronutils.model.Cron cron = parser.parse(cronExpression);
        ExecutionTime executionTime = ExecutionTime.forCron(cron);

        cronExecutionMap.put(cronExpression, executionTime);

        AtomicBoolean isRunning = new AtomicBoolean(false);
        taskStatusMap.put(cronExpression, isRunning);

        // Scheduling del polling ogni secondo
        scheduler.scheduleAtFixedRate(() -> {
            // With no next execution the fallback is now, which gives a delay of zero or less, so
            // that tick does nothing.
            ZonedDateTime nextExecutionTime = executionTime.nextExecution(ZonedDateTime.now()).orElse(ZonedDateTime.now());
            long delayUntilNextExecution = Duration.between(ZonedDateTime.now(), nextExecutionTime).toMillis();

            // Se non è ancora il momento di eseguire o il task è già in esecuzione, esci
            if (delayUntilNextExecution <= 0 || !isRunning.compareAndSet(false, true)) {
                return;
            }

            // Esegui il task dopo il delay appropriato
            scheduler.schedule(() -> {
                // Construction happens inside the try, so a failing constructor is printed like a
                // task failure and still clears the flag.
                try {
                    // Crea un'istanza della classe CronTask dinamicamente
                    CronTask task = taskClass.getDeclaredConstructor().newInstance();
                    // Esegui il task
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Rilascia il flag di esecuzione
                    isRunning.set(false);
                }
            }, delayUntilNextExecution, TimeUnit.MILLISECONDS);
        }, 0, 1, TimeUnit.SECONDS); // Esegui il polling ogni secondo
    }

    public void startup() throws Exception {
    }

    public void reset() throws Exception {
        // Clearing a flag while a run is pending lets the next tick schedule another one.
        taskStatusMap.values().forEach(status -> status.set(false));
    }

    public void shutdown() throws Exception {
        if (scheduler != null && !scheduler.isShutdown()) {
            // With the executor's default policy the periodic polling stops, while task runs
            // already scheduled with a delay still execute.
            scheduler.shutdown(); // Spegne il scheduler
        }
    }

}
