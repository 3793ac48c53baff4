package com.solsatra.asphalt3;

import android.media.MediaPlayer;

public class MusicPlayer implements Runnable {
	
	private MediaPlayer player = null;
	private boolean running = true;
	private volatile int pendingSound = -1;
	private int loopMode;
	private Thread thread = new Thread(this);

	protected MusicPlayer() {
		thread.start();
		thread.setPriority(Thread.MIN_PRIORITY);
	}
	
	public synchronized void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	/**
	 * This only records the request. The worker thread creates the player on its next loop, and a
	 * negative loop value loops forever.
	 */
	public synchronized void play(int sound, int loop)
	{
		pendingSound = sound;
		loopMode = loop;
	}

	public synchronized boolean isPlaying() 	
	{
		if(player != null)
			return player.isPlaying();
		return false;
	}

	@Override
	public void run() {
		// Polls without sleeping. The previous track is stopped and released before the new one
		// starts, while play and stop wait for the lock.
		while (running) {

			if (pendingSound != -1)
			{
				synchronized (this)
				{
					stop();
					player = MediaPlayer.create(GLContext.context, GameEngine.musicResources[pendingSound]);
					player.setLooping(loopMode < 0);
					player.start();
					pendingSound = -1;
				}
			}
		}
	}

}
