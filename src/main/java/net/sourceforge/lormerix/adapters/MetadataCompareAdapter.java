/*
 * Fills a grid in which each position has a text cell and an image, decoding images lazily from
 * the Uri list into the bitmap list, which acts as a position-indexed cache. The caller reports
 * scrolling through setFirstVisibleItem, which sets a window of positions around the first visible
 * one. Positions outside the window that have no bitmap get a bare placeholder and no load. A
 * missing bitmap inside the window is decoded on an AsyncTask, and myPendingBitmaps prevents a
 * second task for the same position. Each finished load is stored and refreshes the grid, and once
 * more than myMaxBitmapCount loads are held, freeBitmaps clears bitmaps outside the window.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataCompareAdapter extends GridAdapter {

  private static final String TAG = "MetadataCompareAdapter";
  // Bitmap management variables
  private final ArrayList<Uri> myImageUris;
  private final ArrayList<Bitmap> myImageBitmaps;
  private final int myImageWidth;
  private final int myImageHeight;
  private int myMaxBitmapSize;
  private final LayoutInflater myInflator;

  /**
   * Static lock shared by every instance, so only one decode runs at a time across all adapters.
   */
  public static final String singleThread = "";

  // these track the number of bitmaps in myImageBitmaps and how to manage them
  private int myBitmapCount = 0;
  /**
   * Cap that triggers freeBitmaps; setMaxBitmapCount sets it to 10 below its argument.
   */
  private int myMaxBitmapCount = 8;
  // this sets how many normal size images to try and keep in memory at the largest size
  private int myMaxVisibleThumbs = 4;
  // tracks which bitmaps are being loaded
  private final ArrayList<Integer> myPendingBitmaps = new ArrayList<Integer>();
  /**
   * Window bounds, 0 to 7 until setFirstVisibleItem is first called.
   */
  private int firstVisibleItem = 0;
  private int lastVisibleItem = 7;

  public MetadataCompareAdapter (Activity activity, ArrayList<Uri> uris, ArrayList<Bitmap> bitmaps,
                                 int imageWidth, int imageHeight) {
    super(activity);

    myImageUris = uris;
    myImageBitmaps = bitmaps;
    myImageWidth = imageWidth;
    myImageHeight = imageHeight;
    // Size limit passed to the decoder: the cell area times four, e.g. 200x150 gives 120,000,
    // doubled to 240,000 when there are fewer than four Uris.
    myMaxBitmapSize = myImageWidth * myImageHeight * 4;

    if (myImageUris != null && myImageUris.size() < 4) {
      myMaxBitmapSize *= 2;
    }

    myInflator = myActivity.getLayoutInflater();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // An unloaded cell outside the window returns a plain ImageView and starts no decode, so
    // flinging far does not queue loads.
    if (position < firstVisibleItem || position > lastVisibleItem) {
      if (myImageBitmaps.get(position) == null) {
        // outside the tracked range and not loaded, so only show a placeholder of its own
        ImageView placeHolder = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(myActivity);
        placeHolder.setImageResource(R.drawable.image_loading);
        return placeHolder;
      }
    }

    final ViewHolder viewHolder;
    // An ImageView here is a placeholder, not an inflated cell, so it cannot be reused.
    if (convertView == null || convertView instanceof ImageView) {
      convertView = myInflator.inflate(R.layout.gridimageview_row, null);
      viewHolder = new ViewHolder();
      viewHolder.aTextView = (TextView) convertView
          .findViewById(R.id.textViewOne);
      viewHolder.aTextView.setTextSize(myTextSize);
      viewHolder.anImageView = (ImageView) convertView
          .findViewById(R.id.imageViewOne);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          myImageWidth, myImageHeight);
      params.gravity = Gravity.CENTER;
      viewHolder.anImageView.setLayoutParams(params);
      // Attach viewHolder to grid item.
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    // Past the item count, or for a null item, the cell is returned without binding text or image.
    if (position >= getCount() || getItem(position) == null) {
      return convertView;
    }

    convertView.setBackgroundColor(myBackgroundColor);
    viewHolder.aTextView.setText(getItem(position));
    if (isSelected(position)) {
      viewHolder.aTextView.setTextColor(Color.WHITE);
      viewHolder.aTextView.setBackgroundColor(mySelectedColor);
      viewHolder.anImageView.setBackgroundColor(mySelectedColor);
    } else {
      viewHolder.aTextView.setTextColor(Color.WHITE);
      viewHolder.aTextView.setBackgroundColor(Color.DKGRAY);
      viewHolder.anImageView.setBackgroundColor(myBackgroundColor);
    }
    // The first myColumnCount positions form the top grid row and use the header text and border
    // colours, overriding the selection colours.
    if (position < myColumnCount) {
      viewHolder.aTextView.setTextColor(myTextColor);
      viewHolder.aTextView.setBackgroundColor(myBorderColor);
    }

    if (myImageUris != null) {
      Bitmap bitmap = myImageBitmaps.get(position);
      // A missing bitmap shows the loading drawable, and a task starts only if none is pending for
      // this position.
      if (bitmap == null) {
        // dynamically fetch the bitmap in a separate thread.
        AsyncTask<Integer, Void, Bitmap> aTask = new AsyncTask<Integer, Void, Bitmap>() {

          @Override
          protected Bitmap doInBackground(Integer... pos) {
            try {
              return getBitmap(position);
            } catch (Exception e) {

            }
            return null;
          }

          @Override
          protected void onPostExecute(Bitmap result) {
            if (viewHolder.anImageView != null && result != null) {
              myImageBitmaps.set(position, result);
              // The cell may show another position by now, so each cell is bound again to its own.
              notifyDataSetChanged();
              myPendingBitmaps.remove((Integer)position);
              myBitmapCount++;
              if (myBitmapCount > myMaxBitmapCount) {
                freeBitmaps();
              }
            } else {
              myImageBitmaps.set(position, null);
              myPendingBitmaps.remove((Integer)position);
            }
          }
        };

        // put up a placholder graphic
        viewHolder.anImageView.setImageResource(R.drawable.image_loading);
        if (!myPendingBitmaps.contains(position)) {
          myPendingBitmaps.add(position);
          aTask.execute(position);
        }
      } else {
        viewHolder.anImageView.setImageBitmap(bitmap);
      }
    }

    return convertView;
  }

  /**
   * Returns the cached bitmap if one exists; otherwise it copies the Uri into a local file and
   * decodes a bitmap sized to the cell under the shared lock. Inside the lock the slot is checked
   * again, so a load that finished meanwhile is reused. The file is deleted afterwards when
   * locallyCached is false.
   */
  private Bitmap getBitmap(final int position) throws InterruptedException {

    if (myImageBitmaps.get(position) != null) {
      return myImageBitmaps.get(position);
    }

    Bitmap bitmap = null;
    Uri aUri = myImageUris.get(position);
    boolean locallyCached = false;
    try {

      locallyCached = CA.isLocal(aUri.getScheme());
      File f = Utils.makeLocalFile(aUri, myActivity);
      if (f != null) {
        synchronized (singleThread) {
          if (myImageBitmaps.get(position) != null) {
            // check again now in synchronized chunk to prevent duplicate loads
            bitmap = myImageBitmaps.get(position);
          } else {
            bitmap = Utils.createSizedBitmap(f, myMaxBitmapSize,
                myImageWidth, myImageHeight, myActivity);
          }
        }

        if (!locallyCached) {
          f.delete();
        }
      }
      return bitmap;
    } catch (OutOfMemoryError e) {
      Utils.logE(TAG, e.toString(), e);
    } catch (Exception e) {
      Utils.logE(TAG, e.toString(), e);
    }
    return null;
  }

  /**
   * For example, 30 items sets the cap to 20.
   */
  public void setMaxBitmapCount(int items) {
      myMaxBitmapCount = items - 10;
    }

  public void setMaxVisibleThumbs(int items) {
      myMaxVisibleThumbs = items;
    }

  /**
   * Clears loaded bitmaps outside the window: first from position 0 up to the window start, then
   * from the last position back to just after the window. Each loop stops after a clear that
   * leaves the count below the cap. The final refresh rebinds the cells whose bitmaps were
   * cleared.
   */
  private void freeBitmaps () {
    int stop = firstVisibleItem;
    for (int x = 0; x < stop; x++) {
      if (myImageBitmaps.get(x) != null) {
        myImageBitmaps.set(x, null);
        myBitmapCount--;
        if ( myBitmapCount < myMaxBitmapCount) {
          break;
        }
      }
    }
    stop = myImageBitmaps.size();
    for (int x = stop-1; x > lastVisibleItem; x--) {
      if (myImageBitmaps.get(x) != null) {
        myImageBitmaps.set(x, null);
        myBitmapCount--;
        if ( myBitmapCount < myMaxBitmapCount) {
          break;
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * With four thumbs and first = 10, the window becomes 6 to 18, clamped to 0 and the last index.
   * A refresh happens only if some slot in the window is empty, so that those cells rebind and
   * start loading.
   */
  public void setFirstVisibleItem(int first) {

    // adjust number of bitmaps to keep in memory
    firstVisibleItem = Math.max(0, first - myMaxVisibleThumbs);
    lastVisibleItem = Math.min(myImageBitmaps.size()-1, first + myMaxVisibleThumbs*2);

    boolean refresh = false;
    for (int x = firstVisibleItem; x <= lastVisibleItem; x++) {
      if (myImageBitmaps.get(x) == null ) {
        refresh = true;
        break;
      }
    }
    if (refresh) {
      notifyDataSetChanged();
    }

  }

  public static class ViewHolder {
    public ImageView anImageView;
    public TextView aTextView;
  }
}
