package com.selrotor.core.network;

// Try again after a second
final class SendAndForgetManager$1 implements Runnable {
	private SendAndForgetManager manager;

	SendAndForgetManager$1(SendAndForgetManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.sending.set(false);
		manager.sendPendingRequests();
	}
}
