/*
 * Callback that resumes with a segment as the continuation, plus an int mode.
 */
package app.coroutine;

import segments.Segment;

public interface ResultCallback {
    void resume(Segment continuation, int mode);
}
