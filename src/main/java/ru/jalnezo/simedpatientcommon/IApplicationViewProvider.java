package ru.jalnezo.simedpatientcommon;

/**
 * Признак приложения, которое открывается через SplashActivity (экран запуска), а не сразу через главную
 * активность: так открываются уведомления.
 */
public interface IApplicationViewProvider {
}
