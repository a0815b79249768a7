/*
 * Owns one task object and hands it out through getTask, while setResult and setException forward
 * to that same object.
 */
package app.tasks;

import com.huawei.hmf.tasks.Task;

public class TaskCompletionHelper {
    private final w5.TaskImpl source = new w5.TaskImpl();

    public Task getTask() {
        return source;
    }

    public void setException(Exception exception) {
        source.setException(exception);
    }

    public void setResult(Object obj) {
        source.setResult(obj);
    }
}
