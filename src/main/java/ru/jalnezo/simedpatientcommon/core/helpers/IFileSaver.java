/*
 * A single-method sink that receives the loaded bytes together with a Context to store them.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.content.Context;

/**
 * Where FileLoader puts the bytes it has loaded.
 */
public interface IFileSaver {
    void save(Context context, byte[] data);
}
