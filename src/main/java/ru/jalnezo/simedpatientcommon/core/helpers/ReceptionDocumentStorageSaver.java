/*
 * Writes a reception document's decoded bytes into a documents folder under the app's internal
 * files directory and reports progress to an optional listener. The file name joins the entity id
 * and its own file name; an existing file with that name is deleted before FileHelper writes the
 * new one, and the saved file is passed on to the listener as a file Uri.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

public class ReceptionDocumentStorageSaver implements IFileSaver {
    private static final String TAG = "RRDocStorageSaver";

    private final ReceptionDocumentEntity entity;
    private final OnSimpleProcessingChangesListener<Uri> listener;
    private String fileName;

    public ReceptionDocumentStorageSaver(ReceptionDocumentEntity entity, OnSimpleProcessingChangesListener<Uri> listener){
        this.entity = entity;
        this.listener = listener;
        // E.g. id 42 and file name scan.pdf give 42_scan.pdf, so entities with different ids but
        // the same file name get separate files.
        fileName  = entity.id + "_" + entity.fileName;
    }

    @Override
    public void save(Context context, byte[] pdfCodeDecoded) {
        File parentFolder = new File(context.getFilesDir() + "/documents/");
        boolean created = false;
        if (!parentFolder.exists())
            created = parentFolder.mkdirs();
        else {
            if (!parentFolder.canWrite()) {
                SLogger.e(TAG, "Нет прав на запись файла.");
                created = false;
            } else
                created = true;
        }
        // When the folder cannot be made or is not writable, the method returns before FileHelper
        // runs and the listener gets no callback at all.
        if (!created) return;

        String Path = parentFolder.getPath() + File.separator + fileName;
        File file = new File(Path);
        if (file.exists())
            file.delete();

        FileHelper.writeFile(parentFolder, pdfCodeDecoded, fileName, new OnSimpleProcessingChangesListener<File>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if(listener != null)listener.onPreExecute();
                SLogger.i(TAG, "File saving started");
            }

            @Override
            public void onPostExecute(File file) {
                super.onPostExecute(file);
                if(listener != null)listener.onPostExecute(Uri.fromFile(file));
                SLogger.i(TAG, "File saving completed. Success: " + file.exists() + "; Path: " + file.getAbsolutePath());
            }
        }, false);
    }

}
