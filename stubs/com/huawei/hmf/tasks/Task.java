// Stand-in for Huawei's HMF task library (com.huawei.hmf:tasks, served only on Huawei's repository), not the real library.
// The callers use its shrunk member names: g() = isComplete, c(..) = addOnSuccessListener, b(..) = addOnFailureListener.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
    public abstract boolean g();

    public abstract Task<TResult> c(OnSuccessListener<TResult> listener);

    public abstract Task<TResult> b(OnFailureListener listener);

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
