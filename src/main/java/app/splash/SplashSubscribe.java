/*
 * On subscribe, starts fetch-and-activate on the activity's remote config, and
 * ConfigCompleteListener then emits whether that task succeeded.
 */
package app.splash;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashSubscribe implements SingleOnSubscribe {
   public final SplashActivity activity;

   @Override
   public final void subscribe(SingleEmitter emitter) {
      SplashActivity activity = this.activity;
      // The listener is scoped to the activity, so it is removed if the activity stops before the
      // task completes.
      activity.remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new ConfigCompleteListener(emitter));
   }

   public SplashSubscribe(SplashActivity activity) {
      this.activity = activity;
   }
}
