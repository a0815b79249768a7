/*
 * Static helpers that block on a Task or create one from a Callable: submit passes the IO executor
 * service and call passes the direct executor.
 */
package app.tasks;

import com.huawei.hmf.tasks.Task;

import java.util.concurrent.Callable;

public abstract class Tasks {
    private static w5.TaskHelper taskHelper = new w5.TaskHelper();

    public static Object await(Task task) {
        try {
            w5.TaskHelper.checkNotMainThread("await must not be called on the UI thread");
            if (task.g()) {
                return w5.TaskHelper.getResult(task);
            }
            // Unless g() returned true, an AwaitListener is registered through c and b and the
            // thread blocks on its latch before the result is read.
            w5.TaskHelper.AwaitListener listener = new w5.TaskHelper.AwaitListener();
            task.c(listener).b(listener);
            listener.latch.await();
            return w5.TaskHelper.getResult(task);
        } catch (Throwable throwable) {
            // Any Throwable, checked or not, leaves await unchanged; sneakyThrow always throws, so
            // the outer throw only satisfies the compiler.
            throw sneakyThrow(throwable);
        }
    }

    public static Task submit(Callable callable) {
        return taskHelper.call(TaskExecutors.getIoExecutorService(), callable);
    }

    public static <TResult> Task call(Callable<TResult> callable) {
        return taskHelper.call(TaskExecutors.getDirectExecutor(), callable);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
