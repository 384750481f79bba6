/*
 * Shared RxJava error consumer that logs a failed user configuration fetch with the throwable's
 * text and stack trace, and nothing more.
 */
package app.listeners;

import com.talvario.sdk.CLog;

public final class DefaultUserConfigErrorCallback implements io.reactivex.functions.Consumer {

  public static final DefaultUserConfigErrorCallback instance = new DefaultUserConfigErrorCallback();

  @Override public void accept(Object o) {
    // The cast throws ClassCastException for anything that is not a Throwable.
    Throwable throwable = (Throwable) o;
    CLog.e("SharedPreferencesConfigProvider",
        "Default onError callback for fetchConfiguration for User config: " + throwable.toString(), throwable);
  }
}
