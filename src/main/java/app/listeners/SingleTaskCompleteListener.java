package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import io.reactivex.internal.operators.single.SingleCreate;

public final class SingleTaskCompleteListener implements d.g.a.c.m.c_2 {

  public final g.b.w emitter;

  public SingleTaskCompleteListener(g.b.w emitter) {
    this.emitter = emitter;
  }

  /**
   * Always emits success with the task's p() value; the cast requires emitter to be a
   * SingleCreate.Emitter.
   */
  @Override public void onComplete(d.g.a.c.m.g_2 completedTask) {
    String tag = DwFragment.TAG;
    Boolean success = completedTask.p();
    ((SingleCreate.Emitter) emitter).onSuccess(success);
  }
}
