/*
 * Contract for anything that hands out a heartbeat Task on request.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatApi {
    Task heartBeatTask();
}
