/*
 * Writes byte arrays and text to the app's internal storage, to a given folder or to the shared
 * Downloads collection, and reads a whole file into memory. The byte writers report through
 * OnSimpleProcessingChangesListener: onPreExecute first, then onPostExecute with the result or
 * onError. checkPermissions needs an Activity, because it may show the storage permission request.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

/**
 * Чтение и запись файлов: во внутреннее хранилище, в папку и в "Загрузки".
 */
public class FileHelper {
    private static final String TAG = "FileHelper";

    public static byte[] readContentIntoByteArray(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The file size must fit an int; the loop repeats because one read may fill only part
            // of the array, and it stops early at end of stream, leaving the rest zero.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            for (int r; offset < bytes.length && (r = in.read(bytes, offset, bytes.length - offset)) != -1; ) {
                offset += r;
            }
            return bytes;
        }
    }

    /** Сохраняет байты в "Загрузки" через MediaStore (Android 10 и новее). */
    public static void saveBytesInDownloadFolder(Context context, byte[] bytes, String mimeType, String fileName,
                                                 OnSimpleProcessingChangesListener<Uri> listener) throws IOException {
        listener.onPreExecute();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // On Android 10 (API 29) and newer the Downloads collection is used; older versions insert
        // into the general external Files collection.
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        Uri uri = resolver.insert(collection, values);
        // A failure to create the entry goes to onError and is also thrown, while a failure while
        // writing below is only thrown.
        if (uri == null) {
            IOException e = new IOException("Не удалось создать файл " + fileName);
            listener.onError(e);
            throw e;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("Не удалось открыть файл " + fileName);
            out.write(bytes);
        }
        // Runs only after the stream is closed, so the listener gets a Uri whose content is fully
        // written.
        listener.onPostExecute(uri);
    }

    /**
     * Записывает байты в файл fileName папки dir; async - записать в отдельном потоке.
     */
    public static void writeFile(File dir, byte[] bytes, String fileName,
                                 OnSimpleProcessingChangesListener<File> listener, boolean async) {
        Runnable write = () -> {
            listener.onPreExecute();
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                listener.onPostExecute(file);
            } catch (IOException e) {
                SLogger.e(TAG, "writeFile: " + e.getMessage());
                listener.onError(e);
            }
        };
        // With async true the method returns at once and every callback runs on the new thread;
        // with false everything finishes before it returns.
        if (async) new Thread(write).start();
        else write.run();
    }

    /** Записывает текст в файл fileName внутреннего хранилища приложения. */
    public static void writeFile(Context context, String fileName, String content) {
        // MODE_PRIVATE replaces any existing file of that name; errors are only logged, so the
        // caller gets no sign of a failure.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SLogger.e(TAG, "writeFile: " + e.getMessage());
        }
    }

    /** Есть ли разрешение на запись в общее хранилище; если нет - запрашивает его. */
    public static boolean checkPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returns false right after asking; the user's answer comes later through the Activity's
        // onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }
}
