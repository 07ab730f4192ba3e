/*
 * Lets the panel adapters reach the activity that hosts them. Through it they report errors and
 * messages, ask for navigation, announce a finished read so their panel refreshes, and hand
 * background file operations over to be run.
 */
package net.sourceforge.lormerix;

import android.content.Context;
import android.net.Uri;

import net.sourceforge.lormerix.adapters.CommanderAdapter;
import net.sourceforge.lormerix.adapters.Engine;

/**
 * The host of the panel adapters (the main activity). Every adapter made by CA.CreateAdapter is
 * given it through Init, and reports back through it.
 */
public interface Commander {

    /**
     * The context every panel adapter is built with: the main activity itself.
     */
    Context getContext();

    /**
     * Runs the command whose id is a menu or view id. The main activity does nothing for an id it
     * has no case for.
     */
    void dispatchCommand(int id);

    /**
     * Shows an error report, which may run over many lines.
     */
    void showError(String msg);

    /**
     * A short message, shown as a toast.
     */
    void showMessage(String msg);

    /**
     * Takes the file panel to uri, with the cursor on the item named posTo (when not null).
     */
    void Navigate(Uri uri, String posTo);

    /**
     * The adapter has read its list: the panel that shows it refreshes its rows and title, and
     * puts the cursor on the item named posTo (when not null).
     */
    void notifyMe(CommanderAdapter adapter, String posTo);

    /**
     * Runs a file operation in the background, with the progress dialog.
     */
    void startEngine(Engine engine);
}
