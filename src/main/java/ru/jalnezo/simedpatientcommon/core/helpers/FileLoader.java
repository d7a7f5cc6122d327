/*
 * Downloads the whole resource at a URL into memory and hands the bytes to an IFileSaver.
 * setFileSaver must be called before load. URL and I/O errors propagate to the caller, and the
 * input stream is closed in the finally block.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ru.jalnezo.simedpatientcommon.SLogger;

/**
 * Загрузчик файла из сети
 */
public class FileLoader {

    private final String urlString;
    private IFileSaver fileSaver;

    public FileLoader(String urlString) {
        this.urlString = urlString;
    }

    public FileLoader setFileSaver(IFileSaver fileSaver) {
        this.fileSaver = fileSaver;
        return this;
    }

    public void load(Context mContext) throws MalformedURLException, IOException {

        SLogger.i("FileLoader", "Начало загрузки файла");
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream os = null;
        try {
            URL url = new URL(urlString);
            inputStream = new BufferedInputStream(url.openStream());
            os = new ByteArrayOutputStream();
            // Each pass reads up to 1024 bytes and writes only the count returned, so a 2500-byte
            // file arrives as 1024, 1024 and 452 bytes with no padding. read returns -1 at the
            // end.
            byte[] buffer = new byte[1024];
            int bytesRead;

            // пока не достигнут конец файла
            // считываем файл в буфер
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            SLogger.i("FileLoader", "Загружено " + os.size());

            fileSaver.save(mContext, os.toByteArray());

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
