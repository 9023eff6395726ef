package com.application.common;

final class PostExecuteNotifier implements Runnable
{
	final RequestTask task;

	PostExecuteNotifier(RequestTask t) {
		this.task = t;
	}
	@Override
	public final void run() {
		this.task.client.listener.onResult(task.client.resultCode,
				this.task.client.lastMessage);
	}
}
