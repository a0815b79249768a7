/*
 * Single-method interface that receives a Task through onComplete.
 */
package app.tasks;

import com.huawei.hmf.tasks.Task;

public interface TaskCompletionListener {
    void onComplete(Task task);
}
