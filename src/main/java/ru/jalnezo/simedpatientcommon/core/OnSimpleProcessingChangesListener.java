/*
 * Listener whose callbacks only write an info log tagged with the runtime subclass's simple name,
 * so subclasses override just the steps they need.
 */
package ru.jalnezo.simedpatientcommon.core;

import ru.jalnezo.simedpatientcommon.SLogger;

public abstract class OnSimpleProcessingChangesListener <T> implements OnAsynchronousProcessingChangesListener<T> {
	public void onPreExecute(){ SLogger.i(getClass().getSimpleName(), "onPreExecute"); }
    public void doInBackground(){ SLogger.i(getClass().getSimpleName(), "doInBackground"); }
    public void onPostExecute(T result){ SLogger.i(getClass().getSimpleName(), "onPostExecute"); }
    public void onCancelled(){ SLogger.i(getClass().getSimpleName(), "onCancelled"); }
    /**
     * The exception's localized message is read here, so exc must not be null.
     */
    public void onError(Exception exc){ SLogger.i(getClass().getSimpleName(), "onError: " + exc.getLocalizedMessage()); }
}
