/*
 * Keeps per-folder metadata caches as Java-serialized files under the app's files directory, so
 * tag values already read for an image can be reused while the file's modification time is
 * unchanged. Each folder's records form a map from absolute file path to an ItemCache, stored in a
 * file named after the folder path with every slash turned into two underscores. A separate
 * serialized set lists the folders that have been written. init must run first, because the other
 * methods resolve their files against the static paths it sets. retrieveFromCache reads the maps
 * to fill item metadata; updateFolderCaches, copyMoveCachedMetadata and putCachedFileMetadata read
 * a folder map, change it and write it back through putCachedMetadata, and a plain key-to-object
 * store shares the same folder.
 */
package net.sourceforge.lormerix;

import android.app.Activity;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class MetadataCache {

	/**
	 * Set once by init; every other method builds its file paths from this folder.
	 */
	private static File myCacheFolder = null;
	/**
	 * Serialized HashSet of the folder keys that putCachedMetadata has written.
	 */
	private static File myCachedListFile = null;
	private static final String TAG = "MetadataCache";

	/**
	 * Creates the cache folder if needed.
	 */
	synchronized 
	static public void init( Activity context ) {
		// Only the first call sets the paths; later calls just recheck that the folder exists.
		if( myCacheFolder == null ) {
			File parent = context.getFilesDir();
			myCacheFolder = new File( parent, "Cache" );
			if( !myCacheFolder.exists() ) {
				myCacheFolder.mkdirs();
			}
			
			myCachedListFile = new File( myCacheFolder, "__CachedFolders" );
		}
		// Checked on every call, so a folder that mkdirs could not create is logged each time init
		// runs.
		if( !myCacheFolder.exists() ) {
			Utils.logE( TAG, "Cache folder could not be created." );
		}
	}

	synchronized 
	static public ArrayList<String> getCachedFolderList() {
		// Stays empty when the list file is missing or cannot be read.
		ArrayList<String> folders = new ArrayList<String>();
		FileInputStream fis = null;
		try {
			if( myCachedListFile.exists() ) {
				fis = new FileInputStream( myCachedListFile );
				ObjectInputStream is = new ObjectInputStream( fis );
				HashSet<String> tmpfolders = (HashSet<String>)is.readObject();
				is.close();
				
				for( String folder : tmpfolders ) {
					// Keys without a leading slash are dropped and the rest are sorted, so a
					// stored set {"/b", "x", "/a"} yields ["/a", "/b"].
					if( folder.startsWith( "/" ) ) {
						folders.add( folder );
					}
				}
				Collections.sort( folders );
			}
		}
		catch( Exception e ) {
			Utils.logE( TAG, "getCachedFolderList failed.", e );
			try { if( fis != null ) fis.close(); } catch( Exception ignore ) { }
		}
		return folders;
	}
	
	
	/**
	 * One cached record per file: the tag map, the file's lastModified at the time it was stored,
	 * and a labels list that the writers shown here leave empty.
	 */
	static public class ItemCache implements Serializable {
		Map<String, String> cachedMeta;
		long cachedModDate;
		ArrayList<String> cachedLabels;
	}
	
	
	/**
	 * Fills item.metadata in place for items whose cached mod date still matches, and returns the
	 * items that must still be read. On a read failure the folder file being read is deleted and
	 * every item is returned.
	 */
	synchronized 
	static public ArrayList<CommanderAdapter.Item> retrieveFromCache( CommanderAdapter.Item[] data ) {
		ArrayList<CommanderAdapter.Item> retData = new ArrayList<CommanderAdapter.Item>();
		File cacheFile = null;
		FileInputStream fis = null;
		
		try {
			if( !myCachedListFile.exists() ) {
				// No folder was ever cached, so every item needs reading.
				return new ArrayList<CommanderAdapter.Item>( Arrays.asList( data ) );
			}
			
			fis = new FileInputStream( myCachedListFile );
			ObjectInputStream is = new ObjectInputStream( fis );
			HashSet<String> foldersList = (HashSet<String>)is.readObject();
			is.close();
			
			Set<String> dataFolders = new HashSet<String>();
			for( CommanderAdapter.Item item : data ) {
				// Groups the items by parent folder so that each folder's cache file is read once.
				dataFolders.add( ((File)item.origin).getParent() );
			}
			
			for( String folder : dataFolders ) {
				HashMap<String, ItemCache> itemCache = null;
				if( foldersList.contains( folder ) ) {
					// Same name mapping as putCachedMetadata: "/sdcard/DCIM" becomes
					// "__sdcard__DCIM".
					cacheFile = new File( myCacheFolder, folder.replaceAll( "/", "__" ) );
					if( cacheFile.exists() ) {
						// get contents
						fis = new FileInputStream( cacheFile );
						is = new ObjectInputStream( fis );
						itemCache = (HashMap<String, ItemCache>)is.readObject();
						is.close();
						fis.close();
					}
				}
				
				for( CommanderAdapter.Item item : data ) {
					File file = (File)item.origin;
					if( file.getParentFile().getAbsolutePath().equals( folder ) ) {
						ItemCache cachedItem = null;
						if( itemCache != null ) {
							cachedItem = itemCache.get( file.getAbsolutePath() );
						}
						// A missing record or a changed lastModified marks the item stale; for
						// example, stored 1000 against a current 2000 returns the item for
						// reading.
						if( cachedItem == null || file.lastModified() != cachedItem.cachedModDate ) {
							retData.add( item );
						}
						else {
							// Fresh records are applied to the item directly, and the item is not
							// added to the returned list.
							Exiftool.fixKeywordValues( cachedItem.cachedMeta );
							item.metadata = cachedItem.cachedMeta;
						}
					}
				}
			}
		}
		catch( EOFException e ) {
			// cache file corrupt
			if( cacheFile != null ) {
				// Only the folder file that was being read is removed; items already filled from
				// earlier folders keep their metadata, even though every item is returned.
				cacheFile.delete();
			}
			retData = new ArrayList<CommanderAdapter.Item>( Arrays.asList( data ) );
		}
		catch( Exception e ) {
			// cache file corrupt
			if( cacheFile != null ) {
				cacheFile.delete();
			}
			retData = new ArrayList<CommanderAdapter.Item>( Arrays.asList( data ) );
		}
		finally {
			// a stream left open by a failed read
			try { if( fis != null ) fis.close(); } catch( Exception ignore ) { }
		}
		return retData;
	}
	
	
	/**
	 * Update caches with changes in metadata and mod date.
	 */
	static public void updateFolderCaches( ArrayList<CommanderAdapter.Item> modData ) {
		// get list of folders to update
		Set<String> dataFolders = new HashSet<String>();
		// Collects the distinct parent folders of the changed items, so each folder cache is read
		// and written once.
		for( CommanderAdapter.Item item : modData ) {
			dataFolders.add( ((File)item.origin).getParent() );
		}
		
		for( String folder : dataFolders ) {
			// Records already cached for the folder are kept and only the changed files' entries
			// are replaced, because putCachedMetadata overwrites the whole folder file.
			HashMap<String, ItemCache> itemCache = getCachedMetadata( folder );
			if( itemCache == null ) {
				itemCache = new HashMap<String, ItemCache>();
			}
			
			for( CommanderAdapter.Item item : modData ) {
				File file = (File)item.origin;
				if( folder.equals( file.getParent() ) ) { // filter on folder
					ItemCache cache = new ItemCache();
					// The item's map is stored as-is, so it is the item's current metadata that
					// gets serialized.
					cache.cachedMeta = item.metadata;
					cache.cachedLabels = new ArrayList<String>();
					// Stamped with the current mod date so retrieveFromCache accepts the record
					// until the file changes again.
					cache.cachedModDate = file.lastModified();

					itemCache.put( file.getAbsolutePath(), cache );
				}
			}
			
			putCachedMetadata( itemCache, folder );
		}
	}
	
	
	/**
	 * Returns the folder's map, or null when its file is missing, empty or unreadable; only the
	 * unreadable case is logged as an error.
	 */
	synchronized 
	static public HashMap<String, ItemCache> getCachedMetadata( String key ) {
		HashMap<String, ItemCache> itemCache = null;
		FileInputStream fis = null;
		try {
			// Must match the mapping in putCachedMetadata, or records would be written to one file
			// and looked for in another.
			String fileName = key.replaceAll( "/", "__" );
			File customCacheFile = new File( myCacheFolder, fileName );

			fis = new FileInputStream( customCacheFile );
			ObjectInputStream is = new ObjectInputStream( fis );
			itemCache = (HashMap<String, ItemCache>)is.readObject();
			is.close();
		}
		catch( EOFException e ) {
			// debug only
			if( Const.DEBUGGING ) {
				Utils.logI( TAG, "Ignore: End of file. " + key, e );
			}
		}
		catch( FileNotFoundException e ) {
			// ignore
		}
		catch( Exception e ) {
			Utils.logE( TAG, "Read of cached metadata failed.", e );
		}
		finally {
			// a stream left open by a failed read
			try { if( fis != null ) fis.close(); } catch( Exception ignore ) { }
		}
		
		return itemCache;
	}

	
	/**
	 * Stores metadata for the entire folder. The metadata contained in the cache must contain <b>all</b> the metadata in the folder.
	 */
	synchronized 
	static public void putCachedMetadata( HashMap<String, ItemCache> itemCache, String key ) {
		// Overwrites the folder file with the given map, then reads the folder list, adds the key
		// and rewrites the list. Any failure is logged and skips the remaining steps, so the
		// folder file can be written while the list is not.
		try {
			String fileName = key.replaceAll( "/", "__" );
			File customCacheFile = new File( myCacheFolder, fileName );

			FileOutputStream fos = new FileOutputStream( customCacheFile );
			ObjectOutputStream os = new ObjectOutputStream( fos );
			os.writeObject( itemCache );
			os.close();
			
			HashSet<String> foldersList = new HashSet<String>();
			if( myCachedListFile.exists() ) {
				FileInputStream fis = new FileInputStream( myCachedListFile );
				ObjectInputStream is = new ObjectInputStream( fis );
				foldersList = (HashSet<String>)is.readObject();
				is.close();
			}
			// A set, so writing the same folder again leaves the list unchanged.
			foldersList.add( key );
	
			fos = new FileOutputStream( myCachedListFile );
			os = new ObjectOutputStream( fos );
			os.writeObject( foldersList );
			os.close();
		}
		catch( Exception e ) {
			Utils.logE( TAG, "Write to folder cache failed.", e );
		}
	}

	/**
	 * Looks up one file's record in its parent folder's map and returns null if either is absent;
	 * the stored mod date is not compared here.
	 */
	synchronized 
	static public Map<String, String> getCachedFileMetadata( String path ) {
		try {
			File file = new File( path );
			HashMap<String, ItemCache> cachedMeta = getCachedMetadata( file.getParent() );
			if( cachedMeta == null ) {
				return null;
			}

			ItemCache cache = cachedMeta.get( file.getAbsolutePath() );
			if( cache != null ) {
				return  cache.cachedMeta;
			}
		}
		catch( Exception e ) {
			// ignore
		}
		
		return null;
	}
	
	/**
	 * Copy or move a metadata cache record from one folder to another, or from one file to another.
	 */
	synchronized 
	static public void copyMoveCachedMetadata( File fromFile, File toFile, boolean remove ) {
		// Does nothing unless the source folder has a record for the source file.
		try {
			// remove it from source if necessary
			String fileKey = fromFile.getAbsolutePath();
			String key = fromFile.getParent();
			HashMap<String, ItemCache> cachedMeta = getCachedMetadata( key );
			if( cachedMeta == null ) {
				return;
			}
			ItemCache cache = cachedMeta.get( fileKey );
			if( cache == null ) {
				return;
			}
			
			// For a move the source folder is rewritten before the target is read, so a rename
			// within one folder sees the entry already removed.
			if( remove ) {
				cachedMeta.remove( fileKey );
				putCachedMetadata( cachedMeta, key );
			}
			
			fileKey = toFile.getAbsolutePath();
			key = toFile.getParent();
			cachedMeta = getCachedMetadata( key );
			if( cachedMeta == null ) {
				cachedMeta = new HashMap<String, ItemCache>();
			}
			
			// Restamped with the target's mod date so retrieveFromCache treats the record as
			// current for the new file.
			cache.cachedModDate = toFile.lastModified();

			cachedMeta.put( fileKey, cache );
			putCachedMetadata( cachedMeta, key );
		}
		catch( Exception e ) {
			Utils.logI( TAG, "copy/Move metadata", e );
		}
	}
	
	/**
	 * Applies single-tag changes to records that already exist. The current folder's map is
	 * written back whenever the parent folder changes and once at the end, so items ordered by
	 * folder cost one read and one write per folder, while alternating folders cause a write and a
	 * reread at each switch.
	 */
	synchronized 
	static public void putCachedFileMetadata( ArrayList<ChangeRecord> items ) {
		HashMap<String, ItemCache> cachedMeta = null;
		// Starts with no current folder, so the first item with a path always loads its folder.
		String currentKey = "";
		
		for( ChangeRecord item : items ) {
			if( item.getPath().isEmpty() ) continue;
			File file = new File( item.getPath() );
			String key = file.getParent();

			// Get the current folder's cached metadata if we entered a new folder
			if( !key.equals( currentKey ) ) {
				if( cachedMeta != null ) {
					putCachedMetadata( cachedMeta, currentKey );
				}
				cachedMeta = getCachedMetadata( key );
				currentKey = key;
			}
			
			// Folders with no cache file are skipped, so changes there are not cached.
			if( cachedMeta == null ) {
				continue;
			}
			
			ItemCache cache = cachedMeta.get( file.getAbsolutePath() );
			if( cache == null ) {
				continue;
			}
			
			// Tag names are stored upper-cased, and the mod date is refreshed so that the patched
			// record still matches the file.
			cache.cachedMeta.put( item.getExifTag().toUpperCase(), item.getValue() );
			cache.cachedModDate = file.lastModified();
		}
		
		// Flushes the last folder, which the loop never writes.
		if( cachedMeta != null ) {
			putCachedMetadata( cachedMeta, currentKey );
		}
	}

	/**
	 * Save an object in the Cache folder.
	 */
	synchronized 
	static public void putObjectInCache( Object object, String key ) {
		// The key is used as the file name exactly as given, with no slash mapping.
		try {
			File cacheFile = new File( myCacheFolder, key );
			FileOutputStream fos = new FileOutputStream( cacheFile );
			ObjectOutputStream os = new ObjectOutputStream( fos );
			os.writeObject( object );
			os.close();
		}
		catch( Exception e ) {
			Utils.logE( TAG, "Write object to cache failed. " + key, e );
		}
	}
	
	/**
	 * Retrieve the object from the Cache folder given the identifying key. Returns null if it doesn't exist.
	 */
	synchronized 
	static public Object getObjectFromCache( String key ) {
		// Returns null when the file is missing or the read fails; a failure is logged.
		Object obj = null;
		try {
			File cacheFile = new File( myCacheFolder, key );
			if( !cacheFile.exists() ) {
				return null;
			}

			// get contents
			FileInputStream fis = new FileInputStream( cacheFile );
			ObjectInputStream is = new ObjectInputStream( fis );
			obj = is.readObject();
			fis.close();
			is.close();
		}
		catch( Exception e ) {
			Utils.logE( TAG, "Read object from cache failed. " + key, e );
		}
		
		return obj;
	}
	
	synchronized
	static public void deleteObjectFromCache( String key ) {
		// The result of delete is ignored, so a key with no file is not an error.
		new File( myCacheFolder, key ).delete();
	}
	
	/**
	 * Invalidate the cache. They will be rebuilt on use anyways since any change in modification date automatically invalidates a metadata record.
	 */
	synchronized
	static public void invalidateCache() {
		// Deletes every file in the folder, including the folder list and objects stored by
		// putObjectInCache.
		if( myCacheFolder.exists() ) {
			for( File file : myCacheFolder.listFiles() ) {
				file.delete();
			}
		}
	}
	
}
