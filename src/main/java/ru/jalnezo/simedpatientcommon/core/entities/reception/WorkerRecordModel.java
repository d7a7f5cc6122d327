/*
 * A worker's name parts, photo string, description and appointment list, with a helper that joins
 * the name parts into one line.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import java.util.List;

/**
 * Работник (врач) в данных сервера о записях пациента, с его записями на приём.
 */
public class WorkerRecordModel {
    public String name;
    public String surname;
    public String patronymic;
    public String photo;
    public String description;
    public List<ReceptionRecordModel> records;

    public WorkerRecordModel() {
    }

    /**
     * ФИО в одну строку; пустые части пропускаются.
     */
    public String NameInLine() {
        // Example: surname " X ", name "Y" and patronymic " " give "X Y", because parts are
        // trimmed, blank parts are dropped and a space goes only between kept parts.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { surname, name, patronymic }) {
            if (part == null || part.trim().isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(part.trim());
        }
        return sb.toString();
    }
}
