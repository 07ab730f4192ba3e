/*
 * Every call opens the file again, takes the first TIFF reader the JDK lists, and always disposes
 * of that reader and closes the stream, even when reading throws.
 */
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the TiffBitmapFactory library, covering only what this app calls (Tiff.java),
 * written from those callers. It hands the decoding on to the JDK's javax.imageio TIFF reader, so
 * it runs on a JVM (such as under Robolectric) and not on a device, where javax.imageio is
 * missing.
 */
public class TiffBitmapFactory {

    public static class Options {
        /** Reads only the size of the page and the page count; decodeFile then returns null. */
        public boolean inJustDecodeBounds;
        /** 0-based page (directory) to read. */
        public int inDirectoryNumber;
        public int outWidth;
        public int outHeight;
        public int outDirectoryCount;
        /** Keeps every n-th pixel in each direction. */
        public int inSampleSize = 1;
        /** A memory budget hint; not used here. */
        public long inAvailableMemory;
    }

    /**
     * Decodes page options.inDirectoryNumber of the file into an ARGB_8888 bitmap, or fills only
     * the out fields when options.inJustDecodeBounds is set.
     */
    public static Bitmap decodeFile(File file, Options options) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null)
            throw new IOException("Cannot open " + file);
        ImageReader reader = null;
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
            if (!readers.hasNext())
                throw new IOException("No TIFF reader");
            reader = readers.next();
            reader.setInput(in);
            int page = options.inDirectoryNumber;
            options.outDirectoryCount = reader.getNumImages(true);
            options.outWidth = reader.getWidth(page);
            options.outHeight = reader.getHeight(page);
            if (options.inJustDecodeBounds)
                return null;

            ImageReadParam param = reader.getDefaultReadParam();
            int sample = Math.max(1, options.inSampleSize);
            param.setSourceSubsampling(sample, sample, 0, 0);
            BufferedImage image = reader.read(page, param);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } finally {
            if (reader != null)
                reader.dispose();
            in.close();
        }
    }
}
