/*
 * Stage callbacks typed by the result T: one before the work, one for the background part, and one
 * each for the result, cancellation and error.
 */
package ru.jalnezo.simedpatientcommon.core;

/**
 * Слушатель этапов асинхронной обработки (запроса к серверу, сохранения файла и т.п.).
 */
public interface OnAsynchronousProcessingChangesListener<T> {
    void onPreExecute();

    void doInBackground();

    void onPostExecute(T result);

    void onCancelled();

    void onError(Exception exc);
}
