/*
 * Name-value pair with no setters, so values come only through the constructor or through Gson
 * filling the private fields.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Настройка клиники в ответе сервера: имя и значение.
 */
public class MobileSetting {
    private String name;
    private String value;

    public MobileSetting() {
    }

    public MobileSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
