// Stand-in for the clinic's server, which cannot be had: the files it hands out, made here by hand:
// small PDF documents (one page, Helvetica; Russian text is transliterated because the standard PDF
// fonts hold no Cyrillic, while the document title in the PDF's Info stays Russian) and PNG pictures
// (clinic logo and card, promotion banners), drawn with plain shapes.
package ru.jalnezo.clinicserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Builds the files the server hands out with no PDF library: pdf writes six objects by hand,
 * records each object's offset as it appends, then writes the xref table and a trailer naming
 * catalog 1 and Info 6. Those character offsets equal byte offsets only because every character
 * written is single-byte ISO-8859-1, which pdfText keeps by transliterating Cyrillic and turning
 * other non-ASCII into a question mark, and text lines that would fall below y 50 are dropped.
 * pngBase64 paints a gradient picture with Java2D and returns it Base64-encoded.
 */
final class Media {
    private Media() {}

    /** A one-page A4 PDF: a title and lines of text (wrapped at 90 characters). */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 16 Tf 50 790 Td (").append(pdfText(title)).append(") Tj ET\n");
        int y = 760;
        for (String line : wrap(lines, 90)) {
            if (y < 50) break;
            content.append("BT /F1 10 Tf 50 ").append(y).append(" Td (").append(pdfText(line)).append(") Tj ET\n");
            y -= 14;
        }
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "endstream",
                "<< /Title <" + utf16Hex(title) + "> /Producer (clinic server stand-in) >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static List<String> wrap(List<String> lines, int width) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String rest = line;
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) cut = width;
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            out.add(rest);
        }
        return out;
    }

    private static String pdfText(String s) {
        String t = translit(s);
        StringBuilder b = new StringBuilder();
        for (char c : t.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(c == '№' ? "No." : "?");
            else b.append(c);
        }
        return b.toString();
    }

    private static String utf16Hex(String s) {
        StringBuilder b = new StringBuilder("FEFF");
        for (char c : s.toCharArray()) b.append(String.format("%04X", (int) c));
        return b.toString();
    }

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    static String translit(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int i = CYR.indexOf(Character.toLowerCase(c));
            if (i < 0) { b.append(c == '«' || c == '»' ? '"' : c == '—' || c == '–' ? '-' : c); continue; }
            String l = LAT[i];
            b.append(Character.isUpperCase(c) && !l.isEmpty() ? Character.toUpperCase(l.charAt(0)) + l.substring(1) : l);
        }
        return b.toString();
    }

    /** A PNG picture: a diagonal gradient between two colours with a light circle, as Base64. */
    static String pngBase64(int width, int height, int rgbFrom, int rgbTo) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(rgbFrom), width, height, new Color(rgbTo)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255, 90));
        int d = Math.min(width, height) * 2 / 3;
        g.fillOval(width - d - height / 6, (height - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
