/*
 * Thread running one QueueMethod; openThread links method and thread before start.
 */
package com.zenreto;

public class QueueThread extends Thread {
	private QueueMethod method;

	@Override
	public void run() {
		try {
			method.doAction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected QueueThread() {
	}

	void setMethod(QueueMethod method) {
		method.thread = this;
		this.method = method;
	}
	
	public static QueueThread openThread(QueueMethod method) {
		QueueThread thread = new QueueThread();
		thread.setMethod(method);
		return thread;
	}
}
