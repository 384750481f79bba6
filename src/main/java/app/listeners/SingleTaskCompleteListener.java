/*
 * Bridges a Play Services task to an RxJava Single by completing the emitter when the task
 * finishes.
 */
package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.SingleEmitter;

public final class SingleTaskCompleteListener implements OnCompleteListener<Boolean> {

  public final SingleEmitter<Boolean> emitter;

  public SingleTaskCompleteListener(SingleEmitter<Boolean> emitter) {
    this.emitter = emitter;
  }

  /**
   * Always emits success with the task's isSuccessful() value.
   */
  @Override public void onComplete(Task<Boolean> completedTask) {
    String tag = DwFragment.TAG;
    // The task's own Boolean result is never read, so a failed task reaches subscribers as false
    // rather than as onError.
    Boolean success = completedTask.isSuccessful();
    emitter.onSuccess(success);
  }
}
