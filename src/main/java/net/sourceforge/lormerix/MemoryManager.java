/*
 * Sizes memory budgets by converting the app's per-process memory class from megabytes to bytes
 * and handing out a fixed fraction of it for each use type.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.ActivityManager;

public class MemoryManager {

	//Static memory value. When zero, the allowance comes from the device memory class
	//TODO: Make configurable?
	private static final int myStaticMemory = 0;
	private int myAllowedMemory = 0;
	public static final int THUMB_MEMORY = 0;
	public static final int VIEW_MEMORY = 1;
	public static final int ONE_THUMB = 2;
	public static final int TEXT_MEMORY = 3;
	
	public MemoryManager(final Activity icontext) {
		if (myStaticMemory == 0) {
			final ActivityManager manager = (ActivityManager) icontext.getSystemService(Activity.ACTIVITY_SERVICE);
			// A memory class of 64 gives 67108864 bytes.
			myAllowedMemory = 1024 * 1024 * manager.getMemoryClass();
		}
	}
	
	public int getAllocation(final int type) {
		switch (type) {
		case MemoryManager.ONE_THUMB: return myAllowedMemory / 32;
		case MemoryManager.TEXT_MEMORY: return myAllowedMemory / 16;
		case MemoryManager.THUMB_MEMORY: return myAllowedMemory / 5;
		// The division happens first, so the remainder is dropped before scaling: 67108864 / 10 *
		// 4 gives 26843544.
		case MemoryManager.VIEW_MEMORY: return myAllowedMemory / 10 * 4;
		}
		// Unknown types get no allowance.
		return 0;
	}
}
