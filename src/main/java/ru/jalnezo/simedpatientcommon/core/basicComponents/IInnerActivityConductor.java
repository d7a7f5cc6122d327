/*
 * Lets a fragment hand navigation to its host, which picks the next activity.
 */
package ru.jalnezo.simedpatientcommon.core.basicComponents;

/**
 * Хост-активити, которое по просьбе своего фрагмента открывает следующее активити приложения.
 */
public interface IInnerActivityConductor {
    void showAnotherActivity();
}
