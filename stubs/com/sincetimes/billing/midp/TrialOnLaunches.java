/*
 * Stand-in for the trial/billing SDK (not served by any registry). It answers unpaid: the check
 * fails, so the MIDlet ends. Only a test's own call to setPaid may change the answer.
 */
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches {

    private static boolean paid = false;

    private TrialOnLaunches() {
    }

    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        return paid;
    }

    /** For tests only: makes the check answer paid (true) or unpaid (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
