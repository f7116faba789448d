/*
 * Runs Runner tasks on one shared cached thread pool and records each one under its owner in a
 * static multimap, so all of an owner's tasks, or every owner's tasks on shutdown, can be
 * forfeited together.
 */
package net.zalsalio.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalsalio.MultiMap;

public final class Tasks {
    private static final MultiMap<Object, Runner> tasks = new MultiMap<>();

    private static final ExecutorService service = Executors.newCachedThreadPool();

    public static void execute(Runner runner) {
        service.execute(tasks.add(runner.getOwner(), runner));
    }

    /**
     * Forfeits every owner's tasks, then stops the pool, after which later execute calls are
     * rejected.
     */
    public static void shutdown() {
        for (Object o : tasks.keys()) {
            forfeitAllFor(o);
        }
        service.shutdown();
    }

    public static void forfeitAllFor(Object owner) {
        for (Runner runner : tasks.get(owner)) {
            forfeit(runner);
        }
    }

    public static void cancel(Runner runner) {
        runner.cancel();
    }

    static void remove(Runner runner) {
        tasks.remove(runner.getOwner(), runner);
    }

    private static void forfeit(Runner runner) {
        runner.forfeit();
    }

}
