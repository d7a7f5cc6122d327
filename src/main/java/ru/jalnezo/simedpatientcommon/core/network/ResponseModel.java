/*
 * Plain result holder for an HTTP call; fields that are never set keep their defaults, null or 0.
 */
package ru.jalnezo.simedpatientcommon.core.network;

/**
 * Результат HTTP-запроса: разобранный ответ, его текст, код ответа и ошибка.
 */
public class ResponseModel<T> {
    public T data;
    public String dataString;
    public int statusCode;
    public String message;
    public Exception exception;
}
