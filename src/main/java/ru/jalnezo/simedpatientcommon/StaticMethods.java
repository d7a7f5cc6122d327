/*
 * Puts a promo banner image, delivered as Base64 text, onto a background bitmap. The text is
 * decoded by ImageHelper, scaled to fit inside the background, and drawn centred on a mutable copy
 * of it.
 */
package ru.jalnezo.simedpatientcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

/**
 * Общие статические методы работы с изображениями.
 */
public class StaticMethods {

    /**
     * Картинка баннера акции поверх фона: изображение из строки Base64 (допускается data URI,
     * "data:image/png;base64,....") вписывается в размер фона с сохранением пропорций и
     * рисуется по центру. Если изображение не разобрано, возвращается фон; если нет фона -
     * само изображение.
     */
    public static Bitmap getLogo(Bitmap background, String base64Image) {
        Bitmap image = null;
        if (base64Image != null && !base64Image.isEmpty()) {
            String data = base64Image;
            // Everything up to the first comma is dropped, which strips a data URI prefix; plain
            // Base64 text contains no comma and is kept whole.
            if (data.contains(","))
                data = data.substring(data.indexOf(',') + 1);
            image = ImageHelper.Base64ToBitmap(data);
        }

        // A null, empty or undecodable string falls back to the background, which may itself be
        // null.
        if (image == null) return background;
        if (background == null) return image;

        // The copy leaves the caller's bitmap untouched and gives a mutable ARGB_8888 bitmap that
        // the Canvas can draw on.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        // The smaller ratio makes the image fit without cropping. For a 400x200 background and a
        // 100x100 image the scale is min(4, 2) = 2, so the image is drawn at 200x200 with left 100
        // and top 0.
        float scale = Math.min((float) result.getWidth() / image.getWidth(),
                (float) result.getHeight() / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        float left = (result.getWidth() - width) / 2f;
        float top = (result.getHeight() - height) / 2f;

        // A null source rectangle draws the whole image into the target rectangle; the filter flag
        // smooths the scaled pixels.
        canvas.drawBitmap(image, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
