package com.talvario.sdk.util;

import java.util.Random;

public class MathUtil {
    private static final String TAG = "MathUtil";
    private static boolean DEBUG = false;


    private static Random sRandom = null;

    /**
     * Gets the shared instance of Random
     * @return the instance of Random
     */
    public static synchronized Random getRandom() {
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }

    /**
     * Calculates the standard desviation for an array values
     *
     * @param array       of values
     * @param arrayLength number of values the sums are divided by
     * @return the calculated value
     */
    public static double calculateStddev(final double[] array, final int arrayLength) {
        // Population form: both sums are divided by arrayLength, not array.length. Example:
        // {2,4,4,4,5,5,7,9} with arrayLength 8 gives mean 5, variance 4, result 2.0.
        final int size = arrayLength;

        double sum = 0.0;
        for (double a : array) {
            sum += a;
        }

        // An arrayLength of 0 gives NaN or infinity rather than an exception.
        final double mean = sum / size;

        double squaredDiffSum = 0;
        for (double a : array) {
            squaredDiffSum += Math.pow((a - mean), 2);
        }
        final double variance = squaredDiffSum / size;

        final double stddev = Math.sqrt(variance);

        if (DEBUG) {
            final StringBuilder sb = new StringBuilder();
            sb.append("sum=").append(sum).append(" mean=").append(mean)
                    .append(" var=").append(variance).append(" stddev=").append(stddev)
                    .append(" ");
            for (double a : array) {
                sb.append(a).append(",");
            }
        }
        return stddev;

    }
}
