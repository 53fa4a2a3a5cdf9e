// Stand-in for the host platform's thread pools (kd.bos): runs a task in the background with the
// caller's request context; awaitAll lets the start wait for the background work before it ends.
package kd.bos.threads;

import kd.bos.context.RequestContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadPools");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        RUNNING.add(POOL.submit(() -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        }));
    }

    /** Waits for every task started so far; answers how many there were. */
    public static int awaitAll() throws Exception {
        int n = 0;
        for (Future<?> f : RUNNING) {
            f.get();
            RUNNING.remove(f);
            n++;
        }
        return n;
// Stand-in for the host platform's thread pools (kd.bos): a task handed to the pool runs at once, in
// the caller's thread and request context, so a run's store is complete when the host call returns.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
