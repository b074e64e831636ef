// Stand-in for the Radaee PDF SDK's Document (not served here: it needs its native library).
// It opens a page file, reports its page count and page size from the file's /Type /Page and
// /MediaBox entries, and hands out Pages that fill the region they are asked to draw.
package com.radaee.pdf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIABOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");
    private int pageCount;
    private float width, height;
    private boolean open;

    public Document() {
    }

    /** @return 0 when opened, -3 for a file that is no PDF, -10 when the file cannot be read. */
    public int Open(String path, String password) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return -10;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) return -3;
        Matcher m = PAGE.matcher(text);
        while (m.find()) pageCount++;
        Matcher box = MEDIABOX.matcher(text);
        if (box.find()) {
            width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        } else {
            width = 612;
            height = 792;
        }
        open = true;
        return 0;
    }

    public int GetPageCount() {
        return pageCount;
    }

    /**
     * Ignores pageno, here and in GetPageHeight: every page gets the first /MediaBox size, while
     * the SDK reads each page's own.
     */
    public float GetPageWidth(int pageno) {
        return width;
    }

    public float GetPageHeight(int pageno) {
        return height;
    }

    public Page GetPage(int pageno) {
        if (!open || pageno < 0 || pageno >= pageCount) return null;
        return new Page(width, height);
    }

    public void Close() {
        open = false;
    }
}
