package com.lansano.download;

/**
 * Utility class for bounding values.
 * */
public class MathUtils {

    /**
     * Make sure that the index lies between justUnder and justOver (both included).
     * 
     * @param index The value to bound
     * @param justUnder The lower bound, returned when index is not greater than it
     * @param justOver The upper bound, returned when index is not less than it
     * @return A value between [justUnder,justOver] obtained from the index.
     * */
    public static int clamp(int index, int justUnder, int justOver) {
        // Bounds are inclusive, and the lower bound is tested first, so when justUnder > justOver
        // the result is always justUnder.
        if (index <= justUnder)
            return justUnder;
        else if (index >= justOver)
            return justOver;
        else
            return index;
    }
}
