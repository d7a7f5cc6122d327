/*
 * Keeps chain steps apart from the host: a step reports only through IChainElement, and the
 * manager alone decides which step follows.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic.chain;

import java.util.HashMap;

/**
 * The host of a chain of steps (sign-in, phone confirmation, clinic authorization). Each step
 * reports how it ended, and the host decides what comes next.
 */
public interface IChainManager {
    /** The step name has finished; data carries what the next steps need. */
    void onSuccessfulCompletion(String name, HashMap<String, String> data);

    /** The step name has failed with reason (shown to the user). */
    void onFailedCompleteon(String name, String reason);

    /** One step of the chain; it passes its outcome on to its IChainManager. */
    interface IChainElement {
        void successfulCompletion(String name, HashMap<String, String> data);

        /**
         * Spelled Completeon, as in IChainManager; implementations must match this name exactly to
         * override it.
         */
        void failedCompleteon(String name, String reason);
    }
}
