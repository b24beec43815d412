/*
 * Stand-in for Huawei's task (HMF tasks), the answer of an HMS call. The stand-in services answer
 * at once, so this task is made complete and successful.
 */
package com.huawei.hmf.tasks;

import androidx.annotation.Nullable;

public final class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    @Nullable
    public Exception getException() {
        return null;
    }
}
