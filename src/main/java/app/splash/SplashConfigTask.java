/*
 * Splash background step that makes sure a UI configuration is active, emitting true on success
 * and false when loading one fails. Signed-in users fetch the user configuration. Others restore a
 * cached remote company configuration or fetch one. The path taken depends on the ordinal of the
 * currently active configuration's type.
 */
package app.splash;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.configuration.ClientConfiguration;
import com.talvario.ixviria.app.configuration.ClientConfigurationManager;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.sdk.CLog;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import za.co.lantetra.tawuniya.SplashActivity;

public final class SplashConfigTask implements SingleOnSubscribe {
   public final SplashActivity activity;

   @Override
   public final void subscribe(SingleEmitter emitter) {
      SplashActivity activity = this.activity;
      // b is the failure result and var5 the success result.
      Boolean b = Boolean.FALSE;
      Boolean var5 = Boolean.TRUE;
      CLog.d("SplashActivity", "Splash background task");
      DwApplication app = (DwApplication)activity.getApplication();
      // The active configuration's type picks the path below, so it must be non-null.
      ClientConfiguration var3 = DwApplication.mClientConfigManager.getActiveConfiguration();
      label118: {
         // Example: a signed-in user with the first or second type has the user provider fetch a
         // configuration, which becomes active, and true is emitted.
         if (app.getModel().isAuthenticated()) {
            // 1 = embedded, 2 = remote, 3 = user, in declaration order.
            int var4 = var3.getConfigType().ordinal() + 1;
            // The third type schedules a background fetch and emits true at once. Any other
            // ordinal breaks out, and the last line emits false.
            if (var4 != 1 && var4 != 2) {
               if (var4 != 3) {
                  break label118;
               }
               DwApplication.mClientConfigManager.scheduleFetch();
               emitter.onSuccess(var5);
            }
            Exception error;
            label110: {
               try {
                  // If the fetch or activation throws, the true result is skipped and control goes
                  // to the log-and-false path below.
                  ClientConfiguration configuration = DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG).fetchConfiguration();
                  DwApplication.mClientConfigManager.setActiveConfiguration(configuration);
               } catch (Exception var7) {
                  error = var7;
                  break label110;
               }
               SingleEmitter singleEmitter = emitter;
               try {
                  // An exception thrown while delivering true is caught and logged the same way.
                  singleEmitter.onSuccess(var5);
                  break label118;
               } catch (Exception var7) {
                  error = var7;
               }
            }
            CLog.e("SplashActivity", "Failed to obtain user ui configuration", error);
            emitter.onSuccess(b);
         } else {
            // For signed-out users the first three types share one path; any other type reaches
            // the last line and gets false.
            int var2 = var3.getConfigType().ordinal() + 1;
            if (var2 == 1 || var2 == 2 || var2 == 3) {
               ClientConfigurationManager manager = DwApplication.mClientConfigManager;
               ConfigType type = ConfigType.REMOTE_COMPANY_CONFIG;
               // Example: a cached company configuration is restored, a fresh fetch is scheduled
               // and true is emitted straight away. Without a cache, the provider fetch below runs
               // on this task's thread.
               if (manager.tryRestoreCachedConfigToActive(type)) {
                  DwApplication.mClientConfigManager.scheduleFetch();
                  emitter.onSuccess(var5);
               } else {
                  Exception error;
                  label119: {
                     try {
                        ClientConfiguration configuration = DwApplication.mClientConfigManager.getProvider(type).fetchConfiguration();
                        DwApplication.mClientConfigManager.setActiveConfiguration(configuration);
                     } catch (Exception var6) {
                        error = var6;
                        break label119;
                     }
                     SingleEmitter singleEmitter = emitter;
                     try {
                        singleEmitter.onSuccess(var5);
                        break label118;
                     } catch (Exception var6) {
                        error = var6;
                     }
                  }
                  CLog.e("SplashActivity", "Failed to obtain user agnostic ui configuration", error);
                  emitter.onSuccess(b);
               }
            }
         }
      }

      // Fallback result; has no effect once a result was emitted
      emitter.onSuccess(b);
   }

   public SplashConfigTask(SplashActivity activity) {
      this.activity = activity;
   }
}
