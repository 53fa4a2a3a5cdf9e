// Stand-in for the host platform's thread pools (kd.bos): a task handed to the pool runs in the
// background, on a pool thread, with the caller's request context (one context per run here). The
// start (and the tests through it) waits for the tasks with awaitTasks before it reads or writes
// the store back, as a host's later request would find their work done.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-threadpool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> TASKS = new ArrayList<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        synchronized (TASKS) {
            TASKS.add(POOL.submit(task));
        }
    }

    /** Waits until every task handed to the pools so far has ended (a failed task is reported). */
    public static void awaitTasks() throws InterruptedException {
        while (true) {
            List<Future<?>> tasks;
            synchronized (TASKS) {
                if (TASKS.isEmpty()) {
                    return;
                }
                tasks = new ArrayList<>(TASKS);
                TASKS.clear();
            }
            for (Future<?> f : tasks) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    System.err.println("ERROR background task failed: " + e.getCause());
                }
            }
        }
    }
}
