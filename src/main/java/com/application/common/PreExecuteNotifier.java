/*
 * Tells the listener which request type started, read when it runs.
 */
package com.application.common;

final class PreExecuteNotifier implements Runnable
{
	final RequestTask task;

	PreExecuteNotifier(RequestTask task) {
		this.task = task;
	}
	@Override
	public final void run() {
		this.task.client.listener.onRequestStarted(task.client.requestType);
	}
}
