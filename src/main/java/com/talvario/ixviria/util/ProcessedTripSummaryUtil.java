/*
 * Helpers over trip summaries: distance strings in km or miles, a check for any trip still
 * recording, a test for trips that qualify, and the points a trip deducts.
 */
package com.talvario.ixviria.util;

import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;

import java.util.List;

public class ProcessedTripSummaryUtil {
    private ProcessedTripSummaryUtil() {

    }

    /**
     * distance is taken as kilometres and a negative value means unknown; under one unit a fixed
     * label is returned without using format, e.g. 1.5 km with useMiles gives 0.932 miles and "< 1
     * mi".
     */
    public static String formatDistance(String unknownString, double distance, boolean useMiles, String format) {
        if (distance < 0) {
            return unknownString;
        }
        if (useMiles) {
            double miles = distance * 0.62137;
            return miles < 1 ? "< 1 mi" : CommonUtils.replaceArabicDigits(String.format(format, miles));
        } else {
            return distance < 1 ? "< 1 km" : CommonUtils.replaceArabicDigits(String.format(format, distance));
        }
    }

    /**
     * Below one unit this shows "0" instead of "< 1". When round is true the argument is a long
     * from Math.round, so format needs an integer conversion such as %d; when false it is a
     * double.
     */
    public static String formatDistanceDashboard(String unknownString, double distance, boolean useMiles, String format, boolean round) {
        if (distance < 0) {
            return unknownString;
        }
        if (useMiles) {
            double miles = distance * 0.62137;
            if(miles < 1) {
                return "0 mi";
            }
            if(round) {
                return CommonUtils.replaceArabicDigits(String.format(format, Math.round(miles)));
            }
            return CommonUtils.replaceArabicDigits(String.format(format, miles));
        }
        if(distance < 1) {
            return "0 km";
        }
        if(round) {
            return CommonUtils.replaceArabicDigits(String.format(format, Math.round(distance)));
        }
        return CommonUtils.replaceArabicDigits(String.format(format, distance));
    }

    public static boolean isHaveRecording(List<ProcessedTripSummary> tripSummaryList) {
        // Throws on a null list; an empty list returns false.
        for (ProcessedTripSummary tripSummary : tripSummaryList) {
            if (tripSummary.tripState == TripState.RECORDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * considered as a qualified trip:
     * - is complete
     * - has score, mapmatched distance >= 1, duration >= 120s
     */
    public static boolean isQualifiedTrip(ProcessedTripSummary trip) {
        if (trip.tripState != TripState.COMPLETE) {
            return false;
        }
        // 120 * 1000 is two minutes in milliseconds; a complete trip of 1.0 km lasting exactly 120
        // s with a score above 0 qualifies.
        if (trip.score <= 0 || trip.distanceMapmatchedKm < 1 || trip.getDurationMillis() < 120 * 1000) {
            return false;
        }
        return true;
    }

    public static float pointsDeducted(ProcessedTripSummary trip) {
        if(trip.tagOnly) {
            // Integer division drops partial minutes, so 9 min 59 s counts as 9 and deducts 0,
            // while 25 min deducts 7 and 30 min or more deducts 10.
            long minutes = trip.getDurationMillis() / (1000 * 60);
            if (minutes < 10) {
                return 0;
            } else if (minutes < 20) {
                return 3;
            } else if (minutes < 30) {
                return 7;
            } else {
                return 10;
            }
        } else {
            // Trips that are not tag-only deduct their starRating value.
            return trip.starRating;
        }
    }
}
