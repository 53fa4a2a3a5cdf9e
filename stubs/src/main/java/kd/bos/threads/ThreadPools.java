// Stand-in for the host platform's thread pools (kd.bos): a task handed to the pool runs at once, in
// the caller's thread and request context, so a run's store is complete when the host call returns.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
