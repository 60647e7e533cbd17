/*
 * Base for a unit of work that yields an R from execute and carries an integer token, an optional
 * context and a status with timing. Code in this package moves the status along through
 * updateStatus: Pending resets the start time, Running records when running began, and either
 * finished status fixes the total and run durations that getTotalTime and getRunTime then return.
 * Until a finished status is set both durations stay zero.
 */
package com.selrotor.core.async;

import com.selrotor.core.util.IContext;
import com.selrotor.core.util.Status;

public abstract class Task<R> extends ICallback<R> {
    private IContext context;
    private Status status;
    private final int token;
    private long totalTime;
    private long startTime;
    private long runTime;
    private long runStartTime;

    public abstract R execute();

    public Task(int token) {
        this(token, null);
    }

    public Task(int token, IContext context) {
        this.token = token;
        this.context = context;
        this.status = Status.Initialize;
        // The start time is set here as well, so the total time still covers the whole life of a
        // task that never passes through Pending.
        this.startTime = System.currentTimeMillis();
    }

    public void setContext(IContext context) {
        this.context = context;
    }

    public IContext getContextSdk() {
        return this.context;
    }

    public int getToken() {
        return this.token;
    }

    final void updateStatus(Status status) {
        this.status = status;
        long now = System.currentTimeMillis();
        if (status != Status.FinishedSuccessfully && status != Status.FinishedWithError) {
            if (status == Status.Pending) {
                this.startTime = now;
                return;
            } else {
                if (status == Status.Running) {
                    this.runStartTime = now;
                    return;
                }
                return;
            }
        }
        // Total time counts from construction or the last Pending, run time from the last Running;
        // for example Pending at 1000, Running at 1200 and finished at 1500 give 500 and 300.
        this.totalTime = now - this.startTime;
        this.runTime = now - this.runStartTime;
    }

    final long getTotalTime() {
        return this.totalTime;
    }

    final long getRunTime() {
        return this.runTime;
    }

    public Status getTaskStatus() {
        return this.status;
    }
}
