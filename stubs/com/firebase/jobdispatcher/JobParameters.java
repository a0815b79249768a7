// Stand-in for Firebase JobDispatcher's JobParameters, not the real library.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
