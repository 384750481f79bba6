/*
 * Converts between LatLng lists and the polyline text format: coordinates are scaled by 1e5 and
 * rounded, each point is stored as its change from the previous one (the first from zero), and
 * each change is written as 5-bit groups in printable characters. decode reverses encode by
 * summing the changes.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.types.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineEncoding {

   /**
    * Decodes an encoded path string into a sequence of LatLngs.
    */
   public static List<LatLng> decode(final String encodedPath) {
      // The input must be well-formed: a string ending partway through a value makes charAt throw,
      // while an empty string gives an empty list.
      int len = encodedPath.length();

      final List<LatLng> path = new ArrayList<LatLng>(len / 2);
      int index = 0;
      int lat = 0;
      int lng = 0;

      while (index < len) {
         int result = 1;
         int shift = 0;
         int b;
         do {
            // Starting result at 1 and subtracting one extra per character cancel out over the
            // groups, so result ends as the plain sum; b >= 0x1f holds exactly when the 0x20 "more
            // follows" bit was set.
            b = encodedPath.charAt(index++) - 63 - 1;
            result += b << shift;
            shift += 5;
         } while (b >= 0x1f);
         // An odd result means negative: '@' gives result 1, so ~0 = -1; 'A' gives 2, so +1.
         lat += ( ( result & 1 ) != 0 ? ~( result >> 1 ) : (result >> 1) );

         result = 1;
         shift = 0;
         do {
            b = encodedPath.charAt(index++) - 63 - 1;
            result += b << shift;
            shift += 5;
         } while (b >= 0x1f);
         lng += ( ( result & 1 ) != 0 ? ~( result >> 1 ) : (result >> 1) );

         path.add(new LatLng( lat * 1e-5, lng * 1e-5));
      }

      return path;
   }


   public static String encode(final List<LatLng> points) {
      StringBuffer polyline = new StringBuffer();

      long lastLat = 0;
      long lastLng = 0;

      for (LatLng point : points) {
         long lat = Math.round(point.lat * 1e5);
         long lng = Math.round(point.lng * 1e5);

         long dLat = lat - lastLat;
         long dLng = lng - lastLng;

         encode(dLat, polyline);
         encode(dLng, polyline);

         lastLat = lat;
         lastLng = lng;
      }
      return polyline.toString();
   }

   private static void encode(long v, StringBuffer polyline) {
      // The sign moves to the low bit: -1 becomes ~(-2) = 1, written as '@' (1 + 63).
      long encoded = v << 1;
      if (v < 0) {
         encoded = ~encoded;
      }
      // Each pass writes the low 5 bits, with 0x20 marking that more groups follow.
      while (encoded >= 0x20) {
         long n = (0x20 | (encoded & 0x1f)) + 63;
         polyline.append(Character.toChars((int) n));
         encoded >>= 5;
      }
      long n = (encoded + 63);
      polyline.append(Character.toChars((int) n));
   }

   public static String encode(final LatLng[] points) {
      return encode(Arrays.asList(points));
   }

}
