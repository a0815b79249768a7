/*
 * Holds one process-wide set of executors, built when the class is first loaded: an IO executor
 * service and a background executor from ExecutorFactory, plus a direct executor. Tasks.submit
 * reaches the package-private IO service.
 */
package app.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TaskExecutors {

    private static final TaskExecutors instance = new TaskExecutors();

    private final ExecutorService ioExecutor = w5.ExecutorFactory.ioExecutor();

    private final Executor directExecutor = new DirectExecutor();

    private final Executor backgroundExecutor = w5.ExecutorFactory.backgroundExecutor();


    private TaskExecutors() {
    }

    static ExecutorService getIoExecutorService() {
        return instance.ioExecutor;
    }

    public static Executor getDirectExecutor() {
        return instance.directExecutor;
    }

    public static Executor getBackgroundExecutor() {
        return instance.backgroundExecutor;
    }

    /**
     * Runs each runnable on the caller's thread before execute returns, so work handed here never
     * changes thread.
     */
    static final class DirectExecutor implements Executor {
        @Override
        public final void execute(Runnable runnable) {
            runnable.run();
        }
    }
}
