/*
 * Shared, stateless click handler that opens the Instabug reporting interface from any view it is
 * attached to.
 */
package app.ixviria.screens;

import android.view.View;

import com.instabug.library.Instabug;

public final class InstabugShowClickListener implements View.OnClickListener {
   public static final InstabugShowClickListener INSTANCE = new InstabugShowClickListener();

   @Override
   public final void onClick(View view) {
      Instabug.show();
   }
}
