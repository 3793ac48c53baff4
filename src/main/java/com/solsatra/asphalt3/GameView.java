/*
 * Hosts the game on a SurfaceView: construction registers for surface callbacks, hands the asset
 * manager to AssetLoader, sets up a 480 by 320 PixelCanvas, creates and initializes the engine and
 * starts the render thread. Surface creation, size changes, destruction and focus changes are then
 * forwarded to that thread.
 */
package com.solsatra.asphalt3;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class GameView extends SurfaceView implements SurfaceHolder.Callback 
{
	SurfaceHolder mHolder;
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;
	
	public static GameEngine renderer = null;

	final static Semaphore frameSemaphore = new Semaphore( 1 );
	static boolean running = false;
	static boolean paused = false;
		
	private GLRenderThread renderThread;

	private ArrayList pendingEvents = new ArrayList();
	
	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		super.onWindowFocusChanged(hasWindowFocus);
		// renderThread is created in the constructor, so it exists before any focus event arrives.
		renderThread.setSurfaceReady(hasWindowFocus);
	}
	
	GameView(Context context) {
		
		super(context);
		initView();
	}

	private void initView() {
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(2);// SURFACE_TYPE_GPU
		AssetLoader.report( getContext().getResources() );
		// Runs before the engine below is created and initialized; AssetLoader.open needs this
		// manager.
		AssetLoader.setAssetManager( getContext().getAssets() );
		
		PixelCanvas.init( 480, 320 );

		renderer = new GameEngine();
		renderer.initialize();
		
		renderThread = new GLRenderThread( this, mHolder );
		renderThread.start();
	}

	public void destroyGame() {
				
		TextureManager.releaseAll();
		Lifecycle.onStop();
	}

	public void startGame() 
	{
		MenuButton.game = renderer;
		renderer.start();
	}
	
	public void waitBriefly() {
		try {
			Thread.sleep( 1000 );
		} catch( Exception ex ) { }		
	}
	
	/**
	 * Resumes the render thread first and blocks the caller for a second before resuming the
	 * engine; suspendGame uses the reverse order, pausing the engine before the thread.
	 */
	public void resumeGame() 
	{
				
		renderThread.onResume();
		try {
			// An interrupt during the sleep is ignored and the method goes on.
			Thread.sleep( 1000 );
		} catch( Exception ex ) { }
		
		renderer.resume();
	}
	
	public void suspendGame() 
	{
				
		renderer.pause();
		
		renderThread.onPause();
		
		try {
			Thread.sleep( 1000 );
		} catch( Exception ex ) { }
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)  {
			
		// Update values
		renderThread.setSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{					
		renderThread.onStart();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		renderThread.onStop();
	}
}
