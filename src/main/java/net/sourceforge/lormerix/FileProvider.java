/*
 * Exposes files under the app's storage roots through a content provider, so other apps can query
 * a file's details and open it by a content URI. Both query and openFile turn the URI path into a
 * File and accept it only if its canonical path begins with Const.DEFAULT_LOC or with a non-empty
 * LormeRix.secondaryPath or LormeRix.sdCardPath. query answers with a single row of file details,
 * taking its MIME type from getType. openFile hands back a descriptor, opened through the content
 * resolver for secondaryPath files and opened directly otherwise.
 */
package net.sourceforge.lormerix;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sourceforge.lormerix.utils.Utils;

public class FileProvider extends ContentProvider {
   public static final String URI_PREFIX ="content://net.sourceforge.lormerix.FileProvider";
   public static final String AUTHORITY = "net.sourceforge.lormerix.FileProvider";
   private static final String TAG = "FileProvider";

   public FileProvider() {
      super();
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public String getType(Uri uri) {
      // The MIME type comes only from the path's extension, so the file itself is never read here.
      String ext = Utils.getFileExt(uri.getPath());
      return Utils.getMimeByExt(ext);
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Cursor query(Uri originUri, String [] projection, String selection, String [] selectionArgs, String sortOrder) {
      // A URI with another authority is rejected before any path is built from it.
      if (!originUri.toString().startsWith(URI_PREFIX))
         throw new RuntimeException("Unsupported URI");

      // With no columns requested, the four standard media columns are filled in.
      if(projection ==null|| projection.length==0){
         projection=new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
      }
      final MatrixCursor cursor = new MatrixCursor(projection);
      // The row is created before the file check, but on failure the exception means the cursor is
      // never returned.
      MatrixCursor.RowBuilder builder = cursor.newRow();
      final File file = new File(originUri.getPath());
      // Any path that fails the root check, is missing or is a directory ends in an exception
      // rather than an empty cursor.
      if (isBelowStorageRoots(file) && file.exists() && file.isFile() == true) {
         for (String col : projection) {
            if (MediaStore.MediaColumns.DATA.equals(col)) {
               builder.add(file.getAbsolutePath());
            } else  if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
               builder.add(getType(originUri));
            } else  if (MediaStore.MediaColumns.DISPLAY_NAME.equals(col)) {
               builder.add(file.getName());
            } else if (MediaStore.MediaColumns.SIZE.equals(col)) {
               builder.add(file.length());
            } else {
               // Unknown columns still get a null cell, so the row keeps the projection's width.
               builder.add(null);
            }
         }
      } else {
         throw new RuntimeException("No file name specified: " + originUri);
      }
      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri originUri, String mode) throws FileNotFoundException {
      final File file = new File(originUri.getPath());
      try {
         // only files below the known storage roots may be opened
         String path = file.getCanonicalPath();
         // Canonical paths resolve ".." and symlinks, so a path cannot pass the prefix test and
         // then point outside the roots; an empty optional root counts as no match.
         if (!path.startsWith(Const.DEFAULT_LOC) && (LormeRix.secondaryPath.isEmpty() || !path.startsWith(LormeRix.secondaryPath))
               && (LormeRix.sdCardPath.isEmpty() || !path.startsWith(LormeRix.sdCardPath))) {
            Utils.logI(TAG, "openFile " + path);
            throw new FileNotFoundException();
         }
      } catch (Exception x) {
         throw new FileNotFoundException();
      }
      if (file.exists()) {
         Uri uri = Utils.adjustUri(Uri.parse(file.getAbsolutePath()));
         final ContentResolver resolver = Utils.getContext().getContentResolver();
         ParcelFileDescriptor res=null;
         // Files under secondaryPath are opened through the content resolver with the caller's
         // mode string unchanged; all other files are opened directly.
         if (!LormeRix.secondaryPath.isEmpty() && file.getAbsolutePath().startsWith(LormeRix.secondaryPath)){
            res = resolver.openFileDescriptor(uri, mode);
         } else {
            // Only "r" maps to read-only; every other mode string opens read-write, and a mode
            // with "t" ("wt", "rwt") also truncates the file.
            int fdMode = "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE
                  | (mode.contains("t") ? ParcelFileDescriptor.MODE_TRUNCATE : 0);
            res = ParcelFileDescriptor.open(file, fdMode);
         }
         return res;
      } else {
         throw new FileNotFoundException();
      }
   }

   /**
    * Holds the same root rule as openFile but gives false instead of throwing; query relies on it.
    */
   private static boolean isBelowStorageRoots(File file) {
      try {
         String path = file.getCanonicalPath();
         return path.startsWith(Const.DEFAULT_LOC)
               || (!LormeRix.secondaryPath.isEmpty() && path.startsWith(LormeRix.secondaryPath))
               || (!LormeRix.sdCardPath.isEmpty() && path.startsWith(LormeRix.sdCardPath));
      } catch (IOException x) {
         return false;
      } catch (RuntimeException x) {
         return false;
      }
   }

}
