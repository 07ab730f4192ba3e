package net.sourceforge.lormerix;

import android.app.Activity;

/**
 * SKELETON: edits the foreground colour of each file type.
 */
public class FileTypes extends Activity {
}
