/*
 * Decodes an image file into a bitmap scaled to a requested width or height while keeping its
 * aspect ratio. getBitmap chooses where the bytes come from, and getBitmapFromSource sets the
 * output size from the image header before any pixels are decoded. Any failure is logged and
 * yields null instead of an exception.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.File;

import net.sourceforge.lormerix.utils.Utils;

public class ImageDecode {
    private static final String TAG = "ImageDecode";

    public static Bitmap getBitmap(File image,final int displayMaxSize, final int targetWidth, final int targetHeight, Activity myActivity) {
        try {
            ImageDecoder.Source source;
            String absolutePath = image.getAbsolutePath();
            // Files under the secondary storage path are opened through the content resolver with
            // an adjusted Uri; all other files are read directly.
            if(!LormeRix.secondaryPath.isEmpty() && absolutePath.startsWith(LormeRix.secondaryPath)){
                Uri fileUri = Uri.parse(image.getAbsolutePath());
                Uri uri = Utils.adjustUri(fileUri);
                ContentResolver resolver = myActivity.getContentResolver();
                source = ImageDecoder.createSource(resolver, uri);
            } else {
                source = ImageDecoder.createSource(image);
            }

            return getBitmapFromSource(source, image, targetWidth, targetHeight);
        } catch (Exception e) {
            Utils.logE(TAG, "getBitmap " + image.getAbsolutePath(), e);
            return null;
        }

    }

    private static Bitmap getBitmapFromSource(ImageDecoder.Source source, File image, int containerWidth, int containerHeight) {
        try {


            Bitmap bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                    // Requests a software-backed bitmap rather than one the decoder may place in
                    // hardware memory.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);


                    // Raw height and width of image
                    final int height = info.getSize().getHeight();
                    final int width = info.getSize().getWidth();
                    float aspect = getAspectRatio(width, height);

                    int reqWidth = containerWidth;
                    int reqHeight = containerHeight;
                    int outWidth = reqWidth;
                    int outHeight = reqHeight;
                    // Landscape or square images keep the requested width and derive the height;
                    // portrait ones keep the requested height and derive the width. E.g. 4000x3000
                    // into 800x800 gives aspect 1.333 and height 800/1.333 = 600, so the output is
                    // 800x600; 3000x4000 gives aspect 0.75 and an output of 600x800.
                    if (aspect >= 1) {
                        outHeight = (int) (outWidth / aspect);
                    } else {
                        outWidth = (int) (outHeight * aspect);
                    }

                    decoder.setTargetSize(outWidth, outHeight);


                }
            });
            return bitmap;
        } catch (Exception e) {
            Utils.logE(TAG, "onHeaderDecoded: " + image.getAbsolutePath(), e);
            return null;
        }
    }

    private static float getAspectRatio(int width, int height) {
        return (float) width / (float) height;
    }
}
