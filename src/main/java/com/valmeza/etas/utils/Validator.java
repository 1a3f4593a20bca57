package com.valmeza.etas.utils;

/**
 * Checks a new PIN before it is enrolled.
 */
public class Validator {
    private static final int PIN_LENGTH = 6;

    /**
     * Returns true when the PIN must be refused: it is not six digits, all its digits are the
     * same ("111111"), or they run up or down by one ("123456", "654321").
     */
    public static boolean isPassword(String password) {
        if (password == null || password.length() != PIN_LENGTH) {
            return true;
        }
        // For "123456", every step is 1, so ascending stays true. For "123455", the last step is
        // 0, so all three end false.
        boolean same = true, ascending = true, descending = true;
        for (int i = 0; i < PIN_LENGTH; i++) {
            char c = password.charAt(i);
            // A non-digit refuses the PIN at once, before the run checks finish.
            if (c < '0' || c > '9') {
                return true;
            }
            if (i > 0) {
                int step = c - password.charAt(i - 1);
                same &= step == 0;
                ascending &= step == 1;
                descending &= step == -1;
            }
        }
        return same || ascending || descending;
    }
}
