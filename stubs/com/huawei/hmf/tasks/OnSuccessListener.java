// Stand-in for Huawei's HMF task library listener, not the real library.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
