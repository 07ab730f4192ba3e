package com.ortiz.touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * SKELETON stand-in for TouchImageView: an ImageView that zooms and pans.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(String text) {
    }

    public void setInfoFlag(boolean show) {
    }

    public void replaceImageBitmap(Bitmap b) {
        setImageBitmap(b);
    }

    public void setBitmapInformation(Uri uri, ArrayList<Bitmap> zoomedSlot, int maxBitmapSize, Activity activity) {
    }
}
