/*
 * Request body carrying a single client GUID string.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Тело запроса с идентификатором клиента (GUID).
 */
public class ClientGUID {
    public String GUID;

    public ClientGUID() {
    }
}
