/*
 * A local copy can be checked by computing the Base64 of the MD5 of its content and comparing the
 * result with hash.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * One document of a medical data response. guid addresses its content on the server; hash is the
 * Base64 of the MD5 of the content.
 */
public class MedicalDataItem {
    public String name;

    public String fileName;

    public String hash;

    public String guid;

    public String documentGUID;
}
