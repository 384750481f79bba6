/*
 * Click handler on the terms screen that opens the screen registered under the WelcomeFragment tag
 * through the host activity.
 */
package app.ixviria.screens;

import android.view.View;

public final class ShowWelcomeClickListener implements View.OnClickListener {
   public final TermsAcceptanceFragment fragment;

   @Override
   public final void onClick(View view) {
      this.fragment.mActivity.showFragment("WelcomeFragment");
   }

   public ShowWelcomeClickListener(TermsAcceptanceFragment fragment) {
      this.fragment = fragment;
   }
}
