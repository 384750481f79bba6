package app.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class EmptyMapCallback implements GoogleMap.OnMapClickListener {

  /**
   * Stateless, so one shared instance serves every map registration.
   */
  public static final EmptyMapCallback instance = new EmptyMapCallback();

  /**
   * A tap on the map itself does nothing; only marker taps are handled.
   */
  @Override public void onMapClick(LatLng point) {
  }
}
