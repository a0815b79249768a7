// Stand-in for the internal task implementation of Huawei's HMF task library (shrunk package w5), not the real library.
package w5;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public void setResult(TResult value) {
        List<OnSuccessListener<TResult>> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            listeners = new ArrayList<>(successListeners);
        }
        // Listeners run on the thread that completes the task, or at once on the caller's thread
        // if it is already complete; the library posts listeners added without an executor to the
        // main thread.
        for (OnSuccessListener<TResult> l : listeners) l.onSuccess(value);
    }

    public void setException(Exception e) {
        List<OnFailureListener> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = e;
            listeners = new ArrayList<>(failureListeners);
        }
        for (OnFailureListener l : listeners) l.onFailure(e);
    }

    @Override
    public synchronized boolean g() {
        return complete;
    }

    @Override
    public Task<TResult> c(OnSuccessListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    @Override
    public Task<TResult> b(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public synchronized TResult getResult() {
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }
}
