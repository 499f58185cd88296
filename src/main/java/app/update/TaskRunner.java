/*
 * Runs blocking calls on a small shared thread pool with a time limit for each call. Timeouts and
 * pool exhaustion become ShizukuDisconnectedException, and a failure thrown inside the task
 * reaches the caller as its original exception.
 */
package app.update;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TaskRunner {
    /**
     * Has no core threads, at most 4 threads and a SynchronousQueue that holds nothing. If all 4
     * threads are busy, for example with tasks that did not stop after cancel(true), the next
     * submit is rejected.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            4,
            30,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedDaemonThreadFactory(2)
    );

    public static <T> T runWithTimeout(
            String operation,
            long timeoutMs,
            Callable<T> task
    ) throws Exception {
        // An interrupted caller fails before anything is submitted.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        final Future<T> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            throw new ShizukuDisconnectedException(
                    "Shizuku 后台持续未响应，请重启 Shizuku",
                    e
            );
        }
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the worker, and the message names the operation that timed out.
            future.cancel(true);
            throw new ShizukuDisconnectedException(operation + "超时，请重新连接", e);
        } catch (InterruptedException e) {
            // The caller was interrupted while waiting: the task is cancelled and the flag that
            // get cleared is set again.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Exceptions thrown by the task are rethrown as they are, so callers can catch their
            // own types; errors are wrapped in an IOException named after the operation.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException(operation + "失败", cause);
        }
    }
}
