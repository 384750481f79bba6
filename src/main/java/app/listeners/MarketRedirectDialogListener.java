package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvario.ixviria.app.DwApp;

public final class MarketRedirectDialogListener implements DialogInterface.OnClickListener {

  public final DwApp app;

  public MarketRedirectDialogListener(DwApp app) {
    this.app = app;
  }

  @Override public void onClick(DialogInterface dialog, int i) {
    // If startActivity throws, dismiss is never reached and the dialog stays open.
    app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
    dialog.dismiss();
  }
}
