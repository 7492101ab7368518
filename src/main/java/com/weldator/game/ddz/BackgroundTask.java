/*
 * Runnable that has the application check and delete the share image folder given by
 * MainActivity.getSDCardDirectory.
 */
package com.weldator.game.ddz;

/**
 * 每天清理一次分享图片目录。
 */
final class BackgroundTask implements Runnable {

	final GameApplication application;

	BackgroundTask(GameApplication app) {
		this.application = app;
	}

	@Override
	public final void run() {
		application.checkAndDeleteFolder(MainActivity.getSDCardDirectory());
	}
}
