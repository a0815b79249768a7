/*
 * Single-method interface that receives a Task through onComplete.
 */
package app.tasks;

import com.huawei.hmf.tasks.Task;

public interface TaskCompletionCallback {
    void onComplete(Task task);
}
