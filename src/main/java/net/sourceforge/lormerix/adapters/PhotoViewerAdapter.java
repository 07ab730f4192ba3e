/*
 * Shows a swipeable set of photos and lets the user tag, rotate or delete the current one from a
 * contextual action bar. Each page's view is created at once with a placeholder, and its bitmap is
 * queued for a background thread that decodes it and posts it back on the UI thread. A
 * pager-to-picture index list lets a deleted photo vanish from the pager while every per-picture
 * list keeps its indices. The UI thread and the decoding thread share the view, bitmap and
 * zoomed-bitmap lists; a null view slot tells the thread to skip a page or throw away its result.
 */
package net.sourceforge.lormerix.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.sourceforge.lormerix.ChangeRecord;
import net.sourceforge.lormerix.ColorsKeeper;
import net.sourceforge.lormerix.Exiftool;
import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.FastTagger;
import net.sourceforge.lormerix.MetadataCache;
import net.sourceforge.lormerix.MetadataList;
import net.sourceforge.lormerix.MetadataRecord;
import net.sourceforge.lormerix.MetadataViewer;
import net.sourceforge.lormerix.PhotoViewer;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Compat;
import net.sourceforge.lormerix.utils.Utils;

/**
 * The pager shows one page per entry of myTaggerPosition, and each page is a TouchImageView; the
 * adapter also receives the current page through onPageSelected, and the action items act on that
 * page.
 */
public class PhotoViewerAdapter
   extends PagerAdapter
   implements ViewPager.OnPageChangeListener {
   private static final String TAG = "PhotoViewerAdapter";
   /**
    * The caller's lists are stored as they are, not copied, so bitmaps set or cleared here are
    * seen by whoever built them.
    */
   protected final Activity myActivity;
   private final SharedPreferences myPrefs;
   protected final ArrayList<Uri> myImageUris;
   protected final ArrayList<Bitmap> myImageBitmaps;
   protected final ArrayList<ArrayList<Bitmap>> myZoomedBitmaps;
   protected final int myMaxBitmapSize;
   /**
    * Indexed by picture, not by pager page; a slot holds the live TouchImageView or null once its
    * page is destroyed or released.
    */
   protected final ArrayList<Object> myImageViews = new ArrayList<Object>();
   protected int myFontSize = 14;
   /**
    * Filled on the UI thread by instantiateItem and drained by BitmapGenerator; stopBitmapThread
    * clears it so stale requests are dropped.
    */
   protected final BlockingQueue<BitmapData> myBitmapQueue =
      new LinkedBlockingQueue<BitmapData>();
   protected Thread myBitmapThread = null;
   /**
    * Pager page last selected; the action items map it through myTaggerPosition to find the
    * picture they act on.
    */
   protected int myPagerPosition = -1;
   /**
    * One decoding request; instantiateItem and BitmapGenerator only use the position and view
    * fields.
    */
   protected class BitmapData {
      int thePosition;
      ImageView theView;
      TextView theCaptionView;
      ArrayList<ArrayList<String>> theComponents;
      ArrayList<String> theCaption;
      GridAdapter theAdapter;
      int theImageHeight;
      int theImageWidth;
      ArrayList<FastTagger.MState> theMetaItems;
   }

   /**
    * Maps pager page to picture index and starts as 0,1,2,...; with three photos, deleting page 1
    * leaves [0,2], so page 1 then shows picture 2.
    */
   private final ArrayList<Integer> myTaggerPosition = new ArrayList<Integer>();
   private ActionBarCallback myActionBar = null;
   private ActionMode myActionMode = null;
   
   protected ColorsKeeper ck;
   protected int backgroundColor;
   protected int textColor;
   protected int inTextColor;
   
   /**
    * Handles the contextual action bar; its menu actions read the current picture from the outer
    * adapter's myTaggerPosition and myPagerPosition.
    */
   private class ActionBarCallback implements ActionMode.Callback {
      private final ArrayList<Uri> myImageUris;
      private final ArrayList<Bitmap> myImageBitmaps;
      private final ArrayList<Object> myImageViews;
      protected final Activity myActivity;

      public ActionBarCallback(final ArrayList<Uri> uris,
         final ArrayList<Bitmap> bitmaps, final ArrayList<Object> views,
         final Activity activity) {
          myImageUris = uris;
          myImageBitmaps = bitmaps;
          myImageViews = views;
          myActivity = activity;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = mode.getMenuInflater();
         inflater.inflate(R.menu.cabmenuview, menu);

         for(Object aView: myImageViews) {
            if (aView != null) {
               TouchImageView view = (TouchImageView) aView;
               view.setInfoFlag(true);
               view.invalidate();
            }
         }
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         for(Object aView: myImageViews) {
            if (aView != null) {
               TouchImageView view = (TouchImageView) aView;
               view.setInfoFlag(false);
               view.invalidate();
            }
         }
         ((PhotoViewer) myActivity).hideSystemUI();
         myActionMode = null;
      }

      @Override
      public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
         // The pager page is translated to the picture index before any list is read.
         int position =
            myTaggerPosition.get(myPagerPosition).intValue();
         Uri uri = myImageUris.get(position);
         String path = new File(Utils.getRealPath(uri)).getAbsolutePath();

         String scheme = uri.getScheme();
         // Every menu action needs a local file, so for any other scheme a toast shows the scheme
         // and the click is not handled.
         if (!CA.isLocal(scheme)) {
            showMessage(scheme);
            return false;
         }
         switch (item.getItemId()) {
         case R.id.fasttagger:
            Intent taggerViewer;
            if (item.getItemId() == R.id.fasttagger) {
               taggerViewer = new Intent(myActivity, FastTagger.class);
            }else {
               taggerViewer = new Intent(myActivity, MetadataViewer.class);
            }
            // The tagger is handed the single URI through the metadata cache under the key
            // "fasttagger", and the same key goes into the extras so it can be looked up.
            ArrayList<String> path2uri = new ArrayList<String>();
            path2uri.add(uri.toString());
            MetadataCache.putObjectInCache(path2uri, "fasttagger");
            Bundle bundle = new Bundle();
            bundle.putString("net.sourceforge.lormerix.key", "fasttagger");
            bundle.putInt("net.sourceforge.lormerix.fontsize", myFontSize);
            taggerViewer.putExtras(bundle);
            // The MIME type is taken from the file extension, not from the file's content.
            taggerViewer.setDataAndType(uri, Utils.getMimeByExt(
               Utils.getFileExt(path)));
            myActivity.startActivity(taggerViewer);
            mode.finish();
            return true;

         case R.id.rot_right:
            // Only JPEG files are rotated; any other type gets a toast naming its extension.
            if (Utils.isJPEG(path)) {
               rotateImage(1);
            }else {
               showMessage(Utils.getFileExt(path));
            }
            mode.finish();
            return true;

         case R.id.rot_left:
            if (Utils.isJPEG(path)) {
               rotateImage(-1);
            }else {
               showMessage(Utils.getFileExt(path));
            }
            mode.finish();
            return true;

         // The file is deleted only from the positive button; cancel and the negative button just
         // close the bar.
         case R.id.delete:
            Uri uri1 = myImageUris.get(position);
            String message = new File(Utils.getRealPath(uri1)).getName();
            AlertDialog alertDialog = new AlertDialog.Builder(myActivity).create();
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(myActivity.getString(R.string.delete_title));
            alertDialog.setMessage(myActivity.getString(R.string.delete_q, message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
               myActivity.getString(R.string.dialog_ok),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        deleteImageFile();
                        mode.finish();
                        dialog.dismiss();
                     }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
               myActivity.getString(R.string.dialog_no),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        mode.finish();
                        dialog.dismiss();
                     }
                  });
            alertDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     mode.finish();
                     dialog.dismiss();
                  }
            });
            alertDialog.show();
            mode.finish();
            return true;
         }
         return false;
      }

      /**
       * Clears the cached thumbnails, writes the new orientation tag in the background, turns the
       * bitmap in memory and updates the cached metadata so the overlay shows the new value at
       * once. The view is refreshed without waiting for the tag write to finish, and any exception
       * is only logged.
       */
      private void rotateImage(int direction) {
         try {
            int position =
               myTaggerPosition.get(myPagerPosition).intValue();
            Uri uri = myImageUris.get(position);
            String path = Utils.getRealPath(uri);
            Utils.deleteSystemThumbnail(myActivity, path);
            if (LormeRix.myThumbThread != null) {
               LormeRix.myThumbThread.deleteThumb(path);
            }
            int code = Utils.getOrientation(path);
            String newvalue = null;
            // Adding 10 keeps rightward turns apart from leftward ones in one switch: turning left
            // from 6 stays 6, and turning right from 8 becomes 18, and both give "Horizontal
            // (normal)".
            if (direction == 1) {
               code += 10;
            }
            switch (code) {
            case 6:
            case 18:
               newvalue = "Horizontal (normal)";
               break;
            case 5:
            case 17:
               newvalue = "Mirror vertical";
               break;
            case 2:
            case 14:
               newvalue = "Mirror horizontal and rotate 270 CW";
               break;
            case 4:
            case 12:
               newvalue = "Mirror horizontal and rotate 90 CW";
               break;
            case 7:
            case 15:
               newvalue = "Mirror horizontal";
               break;
            case 3:
            case 11:
               newvalue = "Rotate 90 CW";
               break;
            case 8:
            case 16:
               newvalue = "Rotate 180";
               break;
            case 1:
            case 13:
               newvalue = "Rotate 270 CW";
               break;
            // An unlisted code is logged and the method returns before any tag is written, though
            // the thumbnails have already been deleted.
            default: {
                  Utils.logE(TAG, "Image orientation:" + code + " in " +
                     uri.getPath());
                  return;
            }
            }
            // The first argument is the fixed text "dummy"; path, tag name and value identify the
            // change that Exiftool applies.
            ChangeRecord rec = new ChangeRecord("dummy", path,
               "exif:orientation", newvalue);
            final ArrayList<ChangeRecord> list = new ArrayList<ChangeRecord>();
            list.add(rec);
            // A modal progress dialog, which the user cannot cancel, blocks the screen while
            // Exiftool rewrites the file off the UI thread.
            new AsyncTask<Integer, String, Boolean>() {
               private ProgressDialog waitDialog = null;

               @Override
               protected void onPreExecute() {
                  waitDialog = ProgressDialog.show(myActivity, "",
                     myActivity.getString(R.string.wait), true, false);
               }

               @Override
               protected Boolean doInBackground(Integer... params) {
                  synchronized ("") {
                     Exiftool.setTags(list, null);
                  }
                  waitDialog.cancel();
                  return true;
               }
            }.execute();

            Bitmap bitmap = myImageBitmaps.get(position);
            Bitmap rotate = null;
            // Left turns the in-memory bitmap by 270 degrees and right by 90, whatever the old
            // code was.
            if (direction == -1) {
               rotate = Utils.rotateBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_270);
            }else {
               rotate = Utils.rotateBitmap(bitmap, ExifInterface.ORIENTATION_ROTATE_90);
            }
            myImageBitmaps.set(position, rotate);
            // The same value goes under three tag names so that whichever tag a metadata record
            // reads, the summary shows the new orientation.
            ArrayList<ChangeRecord> cache = new ArrayList<ChangeRecord>();
            cache.add(new ChangeRecord("dummy", path, "exif:orientation",
               newvalue));
            cache.add(new ChangeRecord("dummy", path, "mwg:orientation",
               newvalue));
            cache.add(new ChangeRecord("dummy", path, "orientation", newvalue));
            MetadataCache.putCachedFileMetadata(cache);

            ((TouchImageView) myImageViews.get(position)).
               setInfo(getMetadataSummary(myImageUris.get(position)));
            ((TouchImageView) myImageViews.get(position)).
               replaceImageBitmap(rotate);
         }catch (Exception e) {
            Utils.logE(TAG, "Rotation error", e);
         }
      }

      /**
       * Deletes the current picture's file and then drops its page from the pager; every failure
       * becomes a toast, and the page stays.
       */
      private void deleteImageFile(){
         try {
            int position = myTaggerPosition.get(myPagerPosition).intValue();
            Uri uri = myImageUris.get(position);
            // The file path is taken before adjustUri, so the toast names the original file even
            // when the document URI is used for deletion.
            File file = new File(Utils.getRealPath(uri));
            uri = Utils.adjustUri(uri);
            // Local files are deleted directly; for other schemes the adjusted URI goes to the
            // documents provider.
            if (CA.isLocal(uri.getScheme())) {
               if (!file.delete()) {
                  showMessage(myActivity.getString(R.string.cant_del) + " " +
                     file.getAbsolutePath());
                  return;
               }
            } else if (!DocumentsContract.deleteDocument(
               myActivity.getContentResolver(), uri)) {
               showMessage(myActivity.getString(R.string.cant_del) + " " +
                  file.getAbsolutePath());
                  return;
            }
            // Removing the page triggers notifyDataSetChanged, and destroyItem then frees its
            // bitmaps and finishes the activity if no page is left.
            removeView(myPagerPosition);
         }catch(Exception ex){
            showMessage(myActivity.getString(R.string.cant_del) + " " +
               ex.getMessage());
         }
      }

      /**
       * Every message gets the not_supported text as a prefix, including the deletion failures.
       */
      private void showMessage(String message) {
         Toast msg = Toast.makeText(myActivity,
            myActivity.getString(R.string.not_supported) + " : " + message,
            Toast.LENGTH_LONG);
         Compat.setGravity(msg, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
         msg.show();
      }
   }

   /**
    * Each picture starts with no view and an identity pager mapping; the colours are read once
    * here and used for every page.
    */
   public PhotoViewerAdapter(final ArrayList<Uri> uris,
        final ArrayList<Bitmap> bitmaps,
        final ArrayList<ArrayList<Bitmap>> zoomedBitmaps,
        final int maxSize,
        final int fontSize,
        final Activity activity) {
      myImageUris = uris;
      myImageBitmaps = bitmaps;
      myZoomedBitmaps = zoomedBitmaps;
      myMaxBitmapSize = maxSize;
      myFontSize = fontSize;
      myActivity = activity;
      myBitmapQueue.clear();
      myPrefs = Utils.getDefaultSharedPreferences(myActivity);
      // Sized from the URI list, so the bitmap and zoomed lists passed in must be at least as
      // long.
      for(int x=0; x<myImageUris.size(); x++) {
          myImageViews.add(null);
          myTaggerPosition.add(x);
      }
      ck = new ColorsKeeper(myActivity);
      ck.restore();
      ck.restoreTypeColors();
      backgroundColor = ck.bgrColor;
      textColor = ck.fgrColor;
      inTextColor = ck.ftColors.get(1).color;
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return view == object;
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      // The pager gives a page number, but all lists are read by picture index, so the page is
      // mapped first.
      int picPosition = myTaggerPosition.get(position).intValue();
      TouchImageView view = new TouchImageView(container.getContext());
      view.setBackgroundColor(backgroundColor);
      // Storing the view marks the picture as wanted; the decoding thread skips any picture whose
      // slot is null.
      myImageViews.set(picPosition, view);
      // The view hands on every touch; only a single tap (not a pan, pinch or double tap) acts.
      final GestureDetector taps = new GestureDetector(myActivity, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
               float x = event.getX();
               float y = event.getY();
               Uri uri = myImageUris.get(picPosition);
               // A tap in the special-touch area opens the photo in another app; any other single
               // tap toggles the action bar.
               if (Utils.isSpecialTouch(uri, x, y)) {
                  openUri(uri);
               }else {
                 processActionMode();
               }
            } catch (Exception ex) {
               Utils.logE(TAG, ex.toString(), ex);
            }
            return true;
         }
      });
      // Returning false leaves the touch to the view, so zooming, panning and the long press work.
      view.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            taps.onTouchEvent(event);
            return false;
         }
      });
      view.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            processActionMode();
            return true;
         }
      });
      // A bitmap still held from an earlier page is shown at once; otherwise a centred placeholder
      // shows until the thread delivers the decoded image.
      Bitmap bitmap = myImageBitmaps.get(picPosition);
      if(bitmap != null) {
         view.setScaleType(ImageView.ScaleType.FIT_CENTER);
         view.setImageBitmap(bitmap);
      }else {
         try {
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(R.drawable.image_loading);
            // The view gets the URI, zoomed-bitmap list and size limit so that it can decode
            // higher detail itself when zoomed.
            view.setBitmapInformation(
               myImageUris.get(picPosition), myZoomedBitmaps.get(picPosition),
               myMaxBitmapSize, myActivity);
            BitmapData data  = new BitmapData();
            data.thePosition = picPosition;
            data.theView = view;
            myBitmapQueue.put(data);
         }catch(InterruptedException e) {
            return view;
         }
      }

      container.addView(view, ViewPager.LayoutParams.MATCH_PARENT,
         ViewPager.LayoutParams.MATCH_PARENT);
      return view;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      // The view's slot gives the picture index, since the pager position may have shifted after a
      // deletion; an unknown object is only logged.
      int picPosition = myImageViews.indexOf(object);
      if (picPosition < 0) {
         Utils.logI(TAG, "destroyItem " + position +
            " " + picPosition);
         return;
      }
      // Clearing the slot first makes the decoding thread drop any bitmap it is still making for
      // this picture.
      myImageViews.set(picPosition, null);
      Bitmap bitmap = myImageBitmaps.get(picPosition);
      if(bitmap != null) myImageBitmaps.set(picPosition, null);
      ArrayList<Bitmap> zoomed = myZoomedBitmaps.get(picPosition);
      // Only the first zoomed bitmap is released; the other entries are kept.
      bitmap = zoomed.get(0);
      if(bitmap != null) zoomed.set(0, null);
      container.removeView((View) object);
      // An empty mapping means the last photo was deleted, so the viewer closes.
      if (myTaggerPosition.isEmpty()) {
         myActivity.finish();
      }
   }

   @Override
   public int getCount() { return myTaggerPosition.size(); }

   /**
    * Only the mapping entry is removed; the picture's URI stays in myImageUris, so indices held
    * elsewhere stay valid.
    */
   public void removeView(int position) {
      myTaggerPosition.remove(position);
      notifyDataSetChanged();
   }

   @Override
   public int getItemPosition(Object view) {
      for(int i=0; i<myTaggerPosition.size(); i++) {
         int pos = myTaggerPosition.get(i).intValue();
         if (myImageViews.get(pos) == view) return i;
      }
      return POSITION_NONE;
   }

   @Override
   public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) { }
   @Override
   public void onPageScrollStateChanged(int paramInt) {}

   /**
    * Returns null when the view is gone, the file cannot be made local, or memory runs out; an
    * interrupt is rethrown so the thread can stop.
    */
   private Bitmap generateBitmap(final int position)
      throws InterruptedException {
      Bitmap result = null;
      if (myImageViews.get(position) == null) return null;
      Uri uri = myImageUris.get(position);
      try {
         boolean isLocal = CA.isLocal(uri.getScheme());
         File inputFile = Utils.makeLocalFile(uri, myActivity);
         if (inputFile != null) {
            result = Utils.createSizedBitmap(inputFile,
               myMaxBitmapSize, myActivity);
            // A non-local URI is decoded from a temporary local file, which is deleted after
            // decoding.
            if (!isLocal) inputFile.delete();
         }
      }catch (OutOfMemoryError e) {
         Utils.logI(TAG, "out of memory");
      }catch (InterruptedException e) {
         throw e;
      }catch (Exception e) {
         Utils.logE(TAG, e.toString(), e);
      }
      return result;
   }

   /**
    * Clears every view slot, which stops queued decoding, and drops each bitmap and first zoomed
    * bitmap; the lists keep their sizes.
    */
   public void releaseResources() {
      for(int pos=0; pos<myImageViews.size(); pos++) {
         myImageViews.set(pos, null);
      }
      for(int pos=0; pos<myImageBitmaps.size(); pos++) {
         Bitmap bitmap = null;
         bitmap = myImageBitmaps.get(pos);
         if(bitmap != null) myImageBitmaps.set(pos, null);
         ArrayList<Bitmap> zoomed = myZoomedBitmaps.get(pos);
         bitmap = zoomed.get(0);
         if(bitmap != null) zoomed.set(0, null);
      }
   }

   /**
    * Starts a view intent in a new task only when Utils.str(scheme) is false, with the MIME type
    * taken from the path's extension; a missing viewer app is only logged.
    */
   protected void openUri(final Uri uri) {
      if (uri == null) return;
      try {
         String scheme = uri.getScheme();
         String mime = Utils.getMimeByExt(Utils.getFileExt(uri.getPath()));
         if (!Utils.str(scheme)) {
            Intent myDocViewIntent = new Intent(Intent.ACTION_VIEW);
            myDocViewIntent.setDataAndType(Utils.getExternalUri(uri), mime);
            myDocViewIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            myActivity.startActivity(myDocViewIntent);
         }
      }catch (ActivityNotFoundException e) {
         Utils.logI(TAG, uri.toString(), e);
      }catch (Exception e) {
         Utils.logE(TAG, uri.toString(), e);
      }
   }

   /**
    * Builds the overlay text: the file name on the first line, then one line per metadata record
    * set in the preferences, with the value looked up by the record's first Exif tag in upper
    * case. For a record named Model with no value for a.jpg the text is " a.jpg \n Model:  \n".
    * Non-local URIs and uncached files give just the file name.
    */
   private String getMetadataSummary(Uri uri) {
      try {
         if (!CA.isLocal(uri.getScheme())) {
            return uri.getLastPathSegment();
         }
         Map<String, String> metaData = MetadataCache.getCachedFileMetadata(
            Utils.getRealPath(uri));
         if (metaData == null) return uri.getLastPathSegment();
         MetadataList params = new MetadataList();
         params.load(myPrefs, "Metadata", myActivity);
         StringBuilder sb = new StringBuilder();
         sb.append(" ").append(uri.getLastPathSegment()).append(" \n");
         for(MetadataRecord rec: params) {
            sb.append(" ").append(rec.getName()).append(": ");
            String value = metaData.get(rec.getFirstExifTag().toUpperCase());
            if (value != null) sb.append(value);
            sb.append(" \n");
         }
         return sb.toString();
      }catch (Exception e) {
         Utils.logE(TAG, "getMetadataSummary:" + Utils.getRealPath(uri), e);
         return myActivity.getString(R.string.error);
      }
   }

   @Override
   public void onPageSelected(int position) { myPagerPosition = position; }

   public void setPagerPosition(int position) { myPagerPosition = position; }
   public int getPagerPosition() { return myPagerPosition; }

   /**
    * The thread is made once and started only when it is not already running; after
    * stopBitmapThread a new one is made.
    */
   public void startBitmapThread() {
      if (myBitmapThread == null) {
         myBitmapThread = new Thread(new BitmapGenerator());
      }
      if (myBitmapThread != null && !myBitmapThread.isAlive()) {
         myBitmapThread.start();
      }
   }

   /**
    * Clearing the queue before the interrupt means no old request is decoded; the interrupt ends
    * the thread while it waits in take.
    */
   public void stopBitmapThread() {
      myBitmapQueue.clear();
      if (myBitmapThread != null) {
         myBitmapThread.interrupt();
         myBitmapThread = null;
      }
   }

   /**
    * Runs until interrupted and decodes one queued picture at a time, so the pages are filled in
    * the order they were created.
    */
   private class BitmapGenerator implements Runnable {
      @Override
      public void run() {
         Thread.currentThread().setName(TAG);
         while (true) {
            try {
               BitmapData data = myBitmapQueue.take();
               final int position = data.thePosition;
               final ImageView image = data.theView;
               // The page may be destroyed while its request waits, or while its bitmap is
               // decoded, so the view slot is checked both before and after decoding.
               if (myImageViews.get(position) == null) continue;
               final Bitmap bitmap = generateBitmap(position);
                  if (image == null || myImageViews.get(position) == null) {
                     myImageBitmaps.set(position, null);
                     continue;
                  }
                  // The bitmap is stored off the UI thread, so a page recreated later can show it
                  // without decoding again.
                  myImageBitmaps.set(position, bitmap);
                  Uri uri = myImageUris.get(position);
                  final String metaSummary = getMetadataSummary(uri);
                  myActivity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        image.setImageBitmap(bitmap);
                        ((TouchImageView) image).setInfo(metaSummary);
                     }
                  });
            } catch (OutOfMemoryError e) {
               // An out-of-memory error skips this picture and the loop goes on to the next
               // request.
               Utils.logE(TAG, "Photo viewer adapter out of memory", e);
            } catch (InterruptedException e) {
               return;
            }
         }
      }
   }

   /**
    * Each tap or long press toggles the bar: it opens with the system UI shown, and a second one
    * hides the system UI and closes it.
    */
   private void processActionMode() {
      if (myActionMode == null) {
         myActionBar = new ActionBarCallback(myImageUris, myImageBitmaps,
            myImageViews, myActivity);
         myActionMode = myActivity.startActionMode(myActionBar);
         ((PhotoViewer) myActivity).showSystemUI();
         // The action mode close button finishes the whole viewer
         int idActionModeClose =
            Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
         // The close button is looked up by the platform's resource name, so this relies on the
         // system layout having such a view.
         View childView = myActivity.findViewById(idActionModeClose);
         childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               myActivity.finish();
            }
         });
      }else {
         ((PhotoViewer) myActivity).hideSystemUI();
         myActionMode.finish();
      }
   }
}
