// Stand-in for Play Core's OnCompleteListener (com.google.android.play.core.tasks), which no registry
// serves here: called with a task once it is complete.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
