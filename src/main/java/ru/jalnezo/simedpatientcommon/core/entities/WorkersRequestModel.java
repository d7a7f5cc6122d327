/*
 * Request body selecting workers by clinic id medorgId and branch id.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Запрос списка работников клиники (филиала).
 */
public class WorkersRequestModel {
    public int medorgId;
    public int branchId;

    public WorkersRequestModel() {
    }
}
