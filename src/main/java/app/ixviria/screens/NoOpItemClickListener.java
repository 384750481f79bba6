/*
 * Shared, stateless item-click handler that does nothing, so rows it is attached to do not react
 * to taps.
 */
package app.ixviria.screens;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemClickListener implements AdapterView.OnItemClickListener {
   public static final NoOpItemClickListener INSTANCE = new NoOpItemClickListener();

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      // Item clicks are ignored
   }
}
