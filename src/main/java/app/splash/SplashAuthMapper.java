package app.splash;

import g.b.d0.e_2;

import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.plugins.RxJavaPlugins;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashAuthMapper implements e_2 {
   public final SplashActivity activity;

   @Override
   public final Object apply(Object value) {
      SplashActivity activity = this.activity;
      SplashSubscribe subscribe = new SplashSubscribe(activity);
      // The incoming value is ignored; each call returns a new Single that runs SplashSubscribe
      // when subscribed.
      return RxJavaPlugins.onAssembly(new SingleCreate(subscribe));
   }

   public SplashAuthMapper(SplashActivity activity) {
      this.activity = activity;
   }
}
