/*
 * Shared RxJava success consumer for a company configuration fetch; it only writes an info log
 * line.
 */
package app.listeners;

import com.talvario.ixviria.app.configuration.ClientConfiguration;
import com.talvario.sdk.CLog;

public final class DefaultCompanyConfigSuccessCallback implements io.reactivex.functions.Consumer {

  public static final DefaultCompanyConfigSuccessCallback instance = new DefaultCompanyConfigSuccessCallback();

  @Override public void accept(Object o) {
    // The cast throws ClassCastException for non-ClientConfiguration input; past that, the
    // configuration is not used.
    ClientConfiguration config = (ClientConfiguration) o;
    CLog.i("SharedPreferencesConfigProvider",
        "Default onSuccess callback for fetchConfiguration for company config");
  }
}
