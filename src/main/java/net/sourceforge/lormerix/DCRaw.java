/*
 * Turns a camera raw file into a screen-sized Bitmap by running the external dcraw binary and
 * reading its standard output. getBitmap picks the dcraw options from the screen size and sniffs
 * the first four output bytes. JPEG output is copied to a temp file and decoded by Utils; binary
 * PGM/PPM output is read row by row and downsampled into ARGB pixels by RowReader. The dcraw path
 * must be set in myDCRawPath before any call.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.sourceforge.lormerix.adapters.ThumbnailsThread;
import net.sourceforge.lormerix.utils.Utils;

//wrapper for the cmd dcraw application
public class DCRaw {
	private static final String TAG = "DCRaw";

	// ==================== std image types ==========================
	final static int TYPE_PGM = 0x35;
	final static int TYPE_PPM = 0x36;

	/**
	 * If the smaller screen side is at most this, dcraw is first asked for the embedded thumbnail;
	 * above it, the full conversion is run directly.
	 */
	private static final int sizeTest = 512;

	/**
	 * While empty, getBitmap returns null without starting any process.
	 */
	public static String myDCRawPath = "";

	/**
	 * Gives forward-only row access to a PNM pixel stream: rows can only be skipped, never
	 * revisited.
	 */
	private static class RowReader {

		private int myCurrentRow = -1;
		private DataInputStream myDis = null;

		private RowReader(DataInputStream aDis) {
			myDis = aDis;
		}

		/**
		 * Reads aRowNumber - myCurrentRow rows, so the last one read stays in aRow. Starting at
		 * -1, readRow(0) reads one row; asking for the same row again reads nothing, and aRow
		 * still holds it.
		 */
		private void readRow(int aRowNumber, byte[] aRow) throws Exception {
			for (int i = myCurrentRow; i < aRowNumber; i++) {
				myDis.readFully(aRow);
			}
			myCurrentRow = aRowNumber;
		}
	}

	/**
	 * Returns null on every failure, including out-of-memory, and never throws.
	 */
	public static Bitmap getBitmap(File aFile, final int maxHeapAllocation,
			final int screenWidth, final int screenHeight, Activity activity) {

		if (myDCRawPath.isEmpty()) {
			return null;
		}

		Bitmap result = null;
		Process myDCProcess = null;
		DataInputStream dis = null;
		String sWidth = "";
		String sHeight = "";

		try {

			int orientation;
			try {
				orientation = Utils.getOrientation(aFile.getAbsolutePath());
			} catch (OutOfMemoryError | Exception e) {
				Utils.logI(TAG, "getOrientation " + aFile.getAbsolutePath(), e);
				orientation = 1; // normal orientation
			}

			// dcraw -c -o 0 -j -W -h filename
			ProcessBuilder pb = null;

			// -c makes dcraw write the image to stdout; -e asks for the embedded thumbnail instead
			// of a conversion.
			if (Math.min(screenWidth, screenHeight) > sizeTest) {
				pb = new ProcessBuilder(myDCRawPath, "-c", "-o", "0", "-j",
						"-W", "-h", aFile.getAbsolutePath());
			} else {
				// dcraw -c -e filename
				pb = new ProcessBuilder(myDCRawPath, "-c", "-e",
						aFile.getAbsolutePath());
			}
			myDCProcess = pb.start();
			dis = new DataInputStream(myDCProcess.getInputStream());

			/* Read file magic */
			byte buf[] = new byte[4];

			try {
				// A stream shorter than four bytes leaves zeros, which never match 'P', so it
				// takes the non-PNM path.
				dis.readFully(buf);
			} catch (Exception e) {
				// I realize this is ugly and embarasing..
				buf[0] = 0;
				buf[1] = 0;
				buf[2] = 0;
				buf[3] = 0;
			}

			boolean isJpeg = false;

			if (buf[0] != 'P') {

				// The full conversion should always give PNM, so any other output here means
				// failure.
				if (Math.min(screenWidth, screenHeight) > sizeTest) {

					return null;
				}

				isJpeg = Utils.getExtFromStream(buf).equals("jpg");
			}

			if (isJpeg) {

				BufferedOutputStream bufferedWriter = null;
				try {
					File tmpDir = new File(Utils.getTempFolderPath(activity)
							+ "/dcrawtmp");
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					// Deleting first lets createNewFile succeed for a name left from an earlier
					// run.
					File tmp = new File(tmpDir, aFile.getName() + ".jpg");
					tmp.delete();
					if (tmp.createNewFile()) {
						bufferedWriter = new BufferedOutputStream(
								new FileOutputStream(tmp), 8 * 1024);
						bufferedWriter.write(buf);
						byte[] chunk = new byte[8 * 1024];
						int read;
						// The four magic bytes were already written, so this copies the rest of
						// the stream.
						while ((read = dis.read(chunk)) != -1) {
							bufferedWriter.write(chunk, 0, read);
						}
						bufferedWriter.close();

						result = Utils.createSizedBitmap(tmp, maxHeapAllocation,
								screenWidth, screenHeight, activity);
						tmp.delete();
						return result;
					}

				} catch (Exception e) {
					// fall back to the full conversion below
					try { if (bufferedWriter != null) bufferedWriter.close(); } catch (Exception ignore) { }
				}
			}

			char c = ' ';

			// With no usable thumbnail, the first process is dropped and a full conversion is
			// started; its output must be PNM, or null is returned.
			if (Math.min(screenWidth, screenHeight) <= sizeTest) {
				if (buf[0] != 'P') {
					// no usable embedded jpeg, let dcraw convert the raw data
					try {
						dis.close();
					} catch (Exception e) {
					}
					myDCProcess.destroy();
					myDCProcess = new ProcessBuilder(myDCRawPath, "-c", "-o",
							"0", "-j", "-W", "-h", aFile.getAbsolutePath())
							.start();
					dis = new DataInputStream(myDCProcess.getInputStream());
					buf = new byte[4];
					try {
						dis.readFully(buf);
					} catch (Exception e) {
						buf[0] = 0;
						buf[1] = 0;
						buf[2] = 0;
						buf[3] = 0;
					}
					if (buf[0] != 'P') {
						return null;
					}
				}
			}

			if (buf[0] == 'P' && ((buf[1] == TYPE_PPM) || (buf[1] == TYPE_PGM))) {

				// buf holds 'P', the type digit, one whitespace byte and the first width digit;
				// the width loop reads up to the space.
				sWidth = "" + (char) buf[3];
				int raw;
				while ((raw = dis.read()) != ' ') { // buf[3] just is first
													// digit of width
					sWidth += (char) raw;
				}
				// Reading stops at the first non-digit, which uses up the whitespace after the
				// height.
				while ((c = (char) dis.read()) >= '0' && c <= '9') {
					sHeight += c;
				}

				// Only a maximum value of 255 (one byte per sample) is decoded; any other header
				// leaves result null.
				if (dis.read() == '2' && dis.read() == '5' && dis.read() == '5') {
					dis.read(); // whitespace after the maximum value

					int width = Integer.valueOf(sWidth);
					int height = Integer.valueOf(sHeight);

					float aspect = getAspectRatio(width, height);

					int tmpW;
					int tmpH;

					// Landscape images fill the screen width and portrait images fill the screen
					// height, keeping the aspect ratio.
					if (aspect >= 1) {

						tmpW = screenWidth;
						tmpH = (int) (screenWidth / aspect);

					} else {

						tmpH = screenHeight;
						tmpW = (int) (screenHeight * aspect);

					}

					// halve the size until the pixels fit into the heap budget
					while (tmpW * tmpH * 4 > maxHeapAllocation) {

						tmpW = tmpW / 2;
						tmpH = tmpH / 2;

					}
					// Never upscales: a source smaller than the target is kept at its own size.
					if (width < tmpW || height < tmpH) {
						tmpW = width;
						tmpH = height;
					}

					// Example: 4000x3000 on a 1080-wide screen gives 1080x810; with a budget of
					// 2,000,000 bytes that halves to 540x405, so xDiv = yDiv ≈ 7.41 and target row
					// 1 samples source row 7.
					float xDiv = ((float) width) / ((float) tmpW);
					float yDiv = ((float) height) / ((float) tmpH);

					if (buf[1] == TYPE_PGM) {
						int[] cols = new int[tmpH * tmpW];
						RowReader lmyRowReader = new RowReader(dis);
						byte[] tmpRow = new byte[width];
						for (int i = 0; i < tmpH; i++) {
							// Nearest-neighbour sampling: each target row maps to source row
							// i*yDiv, and these never go backwards, as RowReader needs.
							lmyRowReader.readRow((int) (i * yDiv), tmpRow);
							int baseRow = i * tmpW;
							for (int j = 0; j < tmpW; j++) {
								int grey = tmpRow[(int) (j * xDiv)] & 0xff;
								cols[baseRow + j] = Color.rgb(grey, grey, grey);
							}
						}
						result = Bitmap.createBitmap(cols, tmpW, tmpH,
								Bitmap.Config.ARGB_8888);
					} else if (buf[1] == TYPE_PPM) {
						int[] cols = new int[tmpH * tmpW * 3];
						RowReader lmyRowReader = new RowReader(dis);
						byte[] tmpRow = new byte[width * 3];
						for (int i = 0; i < tmpH; i++) {
							lmyRowReader.readRow((int) (i * yDiv), tmpRow);
							int baseRow = i * tmpW;
							for (int j = 0; j < tmpW; j++) {
								// PPM stores three bytes (R, G, B) per pixel, so the column index
								// is scaled by 3.
								int tmpPointer = (int) (j * xDiv) * 3;
								cols[baseRow + j] = Color.rgb(
										tmpRow[tmpPointer + 0] & 0xff,
										tmpRow[tmpPointer + 1] & 0xff,
										tmpRow[tmpPointer + 2] & 0xff);
							}
						}
						result = Bitmap.createBitmap(cols, tmpW, tmpH,
								Bitmap.Config.ARGB_8888);
					}
				}
			}
			if (result != null) {

				result = Utils.rotateBitmap(result, orientation);

			}

			return result;
		} catch (Exception e) {
			Utils.logE(TAG, "GetImage " + aFile.getAbsolutePath(), e);
			return null;
		} catch (OutOfMemoryError o) {
			// Memory is reclaimed before logging, and the parsed header strings are logged.
			ThumbnailsThread.recoverMemory();
			Utils.logE(TAG,
					aFile.getAbsolutePath() + " " + maxHeapAllocation + " "
							+ screenWidth + " " + screenHeight + " " + sWidth
							+ " " + sHeight, o);

			return null;
		} finally {
			// Runs on every return, including those inside the try, so the stream is closed and
			// dcraw is stopped.
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
			if (myDCProcess != null) {
				try {
					myDCProcess.destroy();
				} catch (Exception e) {
				}

			}
		}
	}

	private static float getAspectRatio(int aWidth, int aHeight) {
		return (float) aWidth / (float) aHeight;
	}
}
