/*
 * Schedules a counting task for every second and waits for two runs. It then checks that after
 * reset and shutdown the count stops rising.
 */
package com.selleto.square.cron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CronTest {
	/**
	 * Static, so every Count instance that Cron creates from the class adds to this one counter.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	public static class Count implements CronTask {
		@Override
		public void execute() {
			runs.incrementAndGet();
		}
	}

	@Test
	void runsEverySecondUntilShutdown() throws Exception {
		Cron cron = new Cron();
		cron.scheduleTask("* * * * * ?", Count.class);
		// Polls for at most 50 × 100 ms, five seconds, leaving early once two runs are seen.
		for (int i = 0; i < 50 && runs.get() < 2; i++) {
			Thread.sleep(100);
		}
		assertTrue(runs.get() >= 2);
		cron.reset();
		cron.shutdown();
		// Waits so that a run already under way can finish before the count is sampled.
		Thread.sleep(1200);
		int stopped = runs.get();
		Thread.sleep(1500);
		assertEquals(stopped, runs.get());
	}
}
