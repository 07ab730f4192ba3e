/*
 * Gives one zip-reading interface over two sources. Plain file paths go straight to
 * java.util.zip.ZipFile. Paths starting with a non-empty LormeRix.secondaryPath are opened as
 * content URIs: the constructor streams the archive once to index entry names, and every
 * getInputStream call streams it again from the start. Streams handed out in that mode are kept in
 * a list so close() can close them all.
 */
package net.sourceforge.lormerix.utils;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.sourceforge.lormerix.LormeRix;

/**
 * Uses a ZipFile for ordinary paths. Paths under LormeRix.secondaryPath are opened as
 * content URIs and read with a ZipInputStream, which gives no random access.
 */
public class PZipFile {

	private final ZipFile myZipFile;
	/**
	 * True for the content-URI mode. It is fixed by the constructor, and every method checks it to
	 * choose between the ZipFile branch and the streaming branch.
	 */
	private boolean mySD = false;
	private final String myZipPath;
	/**
	 * Name-to-entry index for the streaming mode, filled once by the constructor. Its insertion
	 * order matches archive order, which is the order entries() yields.
	 */
	private final LinkedHashMap<String, ZipEntry> myEntries = new LinkedHashMap<String, ZipEntry>();
	private final ArrayList<InputStream> myInputStreams = new ArrayList<InputStream>();

	public PZipFile(String zipPath) throws IOException {
		myZipPath = zipPath;
		// An empty secondaryPath would match every path through startsWith, so it is excluded
		// first.
		if ((!LormeRix.secondaryPath.isEmpty())&&(myZipPath.startsWith(LormeRix.secondaryPath))) {
			mySD = true;
		}
		if (mySD) {
			myZipFile = null;
			Uri uri = Utils.adjustUri(Uri.parse(myZipPath));
			final ContentResolver resolver = Utils.getContext().getContentResolver();
			final InputStream stream = resolver.openInputStream(uri);
			final BufferedInputStream bufferedIn = new BufferedInputStream(stream);
			final ZipInputStream myZipStream = new ZipInputStream(bufferedIn);
			try {
				while (true) {
					final ZipEntry myCurrentEntry = myZipStream.getNextEntry();
					if (myCurrentEntry == null) {
						break;
					}
					final String name = myCurrentEntry.getName();
					// put returns the previous mapping, so a second entry with the same name is
					// detected without a separate lookup and aborts construction with a
					// ZipException.
					if (myEntries.put(name, myCurrentEntry) != null) {
						throw new ZipException("Duplicate entry name: " + name);
					}
					myZipStream.closeEntry();
				}
			} finally {
				myZipStream.close();
			}
		} else {
			myZipFile = new ZipFile(zipPath);
		}
	}

	public void close() throws IOException {
		if (!mySD)
			myZipFile.close();
		else {
			for (InputStream str : myInputStreams) {
				try {
					str.close();
				} catch (Exception e) {
				}
			}
			myInputStreams.clear();
		}

	}

	public ZipEntry getEntry(String entryPath) throws IllegalStateException {
		if (!mySD)
			return myZipFile.getEntry(entryPath);
		else {
			if (entryPath == null)
				throw new NullPointerException();
			ZipEntry entry = myEntries.get(entryPath);
			if (entry == null) {
				// A name stored with a trailing slash is a directory entry, so looking up
				// res/drawable also finds res/drawable/.
				entry = myEntries.get(entryPath + "/");
			}
			return entry;
		}
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		if (!mySD)
			return myZipFile.getInputStream(entry);
		else {
			// The stream cannot seek, so each call reopens the archive and reads forward entry by
			// entry until one with the same name appears. The cost grows with the entry's position
			// in the archive.
			Uri uri = Utils.adjustUri(Uri.parse(myZipPath));
			final ContentResolver resolver = Utils.getContext().getContentResolver();
			final InputStream stream = resolver.openInputStream(uri);
			final BufferedInputStream bufferedIn = new BufferedInputStream(stream);
			final ZipInputStream myZipStream = new ZipInputStream(bufferedIn);
			while (true) {
				final ZipEntry myCurrentEntry = myZipStream.getNextEntry();
				if (myCurrentEntry == null) {
					break;
				}
				if (entry.getName().equals(myCurrentEntry.getName())) {
					// The ZipInputStream itself is returned, positioned at the start of the
					// matched entry's data. It is remembered so close() can release it.
					myInputStreams.add(myZipStream);
					return myZipStream;
				}
			}
			return null;
		}
	}

	public Enumeration<? extends ZipEntry> entries() throws IllegalStateException {
		if (!mySD)
			return myZipFile.entries();
		else {
			try {
				return new Enumeration<ZipEntry>() {

					final Iterator<ZipEntry> iterator = myEntries.values().iterator();

					@Override
					public boolean hasMoreElements() {
						return iterator.hasNext();
					}

					@Override
					public ZipEntry nextElement() {
						return iterator.next();
					}
					
				};
			} catch (Exception e) {
			}
			throw new IllegalStateException("Zip enumeration");
		}
	}
}
