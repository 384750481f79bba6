package app.splash;

import d.g.a.c.m.c_2;
import d.g.a.c.m.g_2;

import g.b.w;

import io.reactivex.internal.operators.single.SingleCreate;

public final class ConfigCompleteListener implements c_2 {
   public final w emitter;

   @Override
   public final void onComplete(g_2 task) {
      // The value from p() is passed on unchanged as the emitter's single result.
      Boolean result = task.p();
      ((SingleCreate.Emitter) this.emitter).a(result);
   }

   public ConfigCompleteListener(w emitter) {
      this.emitter = emitter;
   }
}
