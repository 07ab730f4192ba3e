package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.io.File;

/**
 * SKELETON stand-in for TiffBitmapFactory, decoding through the JDK's javax.imageio TIFF reader.
 */
public class TiffBitmapFactory {

    public static class Options {
        public boolean inJustDecodeBounds;
        public int inDirectoryNumber;
        public int outWidth;
        public int outHeight;
        public int outDirectoryCount;
        public int inSampleSize = 1;
        public long inAvailableMemory;
    }

    public static Bitmap decodeFile(File file, Options options) {
        return null;
    }
}
