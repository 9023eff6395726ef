/*
 * Delivers the client's resultCode and lastMessage, read when it runs, to the listener.
 */
package com.application.common;

final class PostExecuteNotifier implements Runnable
{
	final RequestTask task;

	PostExecuteNotifier(RequestTask task) {
		this.task = task;
	}
	@Override
	public final void run() {
		this.task.client.listener.onResult(task.client.resultCode,
				this.task.client.lastMessage);
	}
}
