package com.skt.tbase;

/**
 * Receives the events of a loaded module. moduleClosed is called by ModuleController when the
 * native service dies.
 */
public abstract class ModuleEventListener extends INativeServiceListener.Stub {

	public abstract void moduleClosed();
}
