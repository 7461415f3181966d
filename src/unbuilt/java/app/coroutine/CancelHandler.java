/*
 * Job node that also serves as a child handle. childCancelled returns true for any
 * CancellationException; for other errors it returns true only if getJob's job accepts the
 * cancellation and handles exceptions.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

public final class CancelHandler extends JobNode implements ChildHandle {
    public final JobSupport job;

    public CancelHandler(JobSupport jobEx) {
        this.job = jobEx;
    }

    @Override
    public final boolean childCancelled(Throwable th) {
        JobSupport parent = getJob();
        return (th instanceof CancellationException) || (parent.cancelImpl(th) && parent.handlesException());
    }

    @Override
    public final void invoke(Throwable th) {
        this.job.cancelImpl(getJob());
    }
}
