/*
 * Only a holder for the IReceiver interface; the private constructor keeps the holder itself from
 * being instantiated.
 */
package net.sourceforge.lormerix.adapters;

/**
 * Holds the interface through which an adapter receives the files of an engine.
 */
public final class EngineList {

    private EngineList() {
    }

    /**
     * The receiving end of an engine's copy; an adapter that can't receive returns null from
     * getReceiver.
     */
    public interface IReceiver {
    }
}
