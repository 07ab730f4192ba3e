package net.sourceforge.lormerix;

import net.sourceforge.lormerix.adapters.Engine;

/**
 * Starts and stops an Engine. The binder creates an instance for a LormeRix.
 */
public interface IBackgroundWork {

	void start(Engine engineClass);

	boolean stopEngine(long timeMillis);

    public interface IBackgroundWorkBinder {
        IBackgroundWork init(LormeRix fpt);
    }

}
