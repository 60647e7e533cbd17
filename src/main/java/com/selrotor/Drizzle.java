package com.selrotor;

import android.content.Context;

/**
 * Starts and stops the drizzle job.
 */
public class Drizzle {
    /**
     * Starts the drizzle job.
     *
     * @param context The context to use for starting services.
     */
    public static void start(final Context context) {
        TaskScheduler.schedule(context, DrizzleJob.class);
    }

    /**
     * Starts the drizzle job.
     *
     * @param context The context to use for starting services.
     * @param optInState The user's opt-in state.
     */
    public static void start(final Context context, final UserOptInState optInState) {
        TaskScheduler.scheduleWithOptIn(context, DrizzleJob.class, optInCode(optInState));
    }

    /**
     * Updates the user's opt-in state.
     *
     * @param context The context to use for starting services.
     * @param optInState The user's opt-in state.
     */
    public static void updateOptInState(final Context context, final UserOptInState optInState) {
        TaskScheduler.updateOptIn(context, DrizzleJob.class, optInCode(optInState));
    }

    /**
     * Stops the drizzle job.
     *
     * @param context The context to use for starting services.
     */
    public static void stop(final Context context) {
        TaskScheduler.stop(context);
    }

    /**
     * Determines whether the drizzle job is running.
     *
     * @param context The context to use.
     *
     * @return Returns true if the drizzle job is running.
     */
    public static boolean isRunning(final Context context) {
        return TaskScheduler.isRunning(context);
    }

    /**
     * Converts an opt-in state to an opt-in code.
     */
    private static int optInCode(final UserOptInState optInState) {
        switch (optInState) {
            case UserOptedIn:
                return OptInCodes.OPTED_IN;
            case UserOptedOut:
                return OptInCodes.OPTED_OUT;
            default:
                return OptInCodes.NOT_SET;
        }
    }
}
