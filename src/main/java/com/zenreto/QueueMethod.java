/*
 * Unit of work run by a QueueThread, which sets its thread field.
 */
package com.zenreto;

public abstract class QueueMethod extends ThreadLocal<Object> {
	protected QueueThread thread;
	public abstract void doAction() throws Exception;
}
