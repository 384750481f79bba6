package app.splash;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.SingleEmitter;

public final class ConfigCompleteListener implements OnCompleteListener {
   public final SingleEmitter emitter;

   @Override
   public final void onComplete(Task task) {
      // The value from isSuccessful() is passed on unchanged as the emitter's single result.
      Boolean result = task.isSuccessful();
      this.emitter.onSuccess(result);
   }

   public ConfigCompleteListener(SingleEmitter emitter) {
      this.emitter = emitter;
   }
}
