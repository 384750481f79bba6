/*
 * Shared RxJava error consumer that logs a failed company configuration fetch with the throwable's
 * text and stack trace, and does nothing else.
 */
package app.listeners;

import com.talvario.sdk.CLog;

public final class DefaultCompanyConfigErrorCallback implements io.reactivex.functions.Consumer {

  public static final DefaultCompanyConfigErrorCallback instance = new DefaultCompanyConfigErrorCallback();

  @Override public void accept(Object o) {
    // The cast throws ClassCastException for anything that is not a Throwable.
    Throwable throwable = (Throwable) o;
    CLog.e("SharedPreferencesConfigProvider",
        "Default onError callback for fetchConfiguration for company config: " + throwable.toString(), throwable);
  }
}
