/*
 * Hosts the game as a full-screen Activity. Lifecycle calls go to the GameView, key events go to
 * GameView.renderer, and touches reach GameEngine.touchEvent after filtering. Trackball motion is
 * summed into pendingDx and pendingDy by onTrackballEvent, and each updateInput call turns those
 * sums into held d-pad keys, releasing or changing the previous direction. A receiver registered
 * in onCreate and removed in onDestroy reacts to the screen turning off. onCreate also publishes
 * the activity through instance and the Utils context.
 */
package com.solsatra.asphalt3;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.wrapper.Utils;

public class Asphalt3 extends Activity 
{

	GameView glView;
	
	public static GameReceiver screenReceiver = null;
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(screenReceiver);
		glView.destroyGame();
	}

	public int lastAction;
	public int lastX;
	public int lastY;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A nonzero result from the renderer marks the key as consumed; returning false leaves the
		// key to Android's default handling.
		if (GameView.renderer.keyDown(keyCode) != 0)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){

		GameView.renderer.keyHeld(keyCode);
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (GameView.renderer.keyUp(keyCode) != 0)
			return true;
		else
			return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		glView.suspendGame();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		glView.resumeGame();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		glView.startGame();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		glView.waitBriefly();
	}
	
	private static boolean ready = false;

	// direction currently held down because of trackball movement
	private static int keyX = 0;
	private static int keyY = 0;

	/**
	 * Held presses are re-sent first for the direction stored last time; then that direction is
	 * released or changed. In racing mode with keyX 8, a new pendingDx of 5 (10 > 8) replaces it.
	 * A pendingDx of 3 halves it to 4 and keeps right held. Repeated zeros go 4, 2, 1, 0 and
	 * release right at 0, and any leftward pendingDx releases right at once. Other modes, and the
	 * vertical axis, release on every call and take the new sum.
	 */
	public static void updateInput() 
	{
		if (keyX < 0)
			GameView.renderer.keyHeld(KeyEvent.KEYCODE_DPAD_LEFT);

		if (keyX > 0)
			GameView.renderer.keyHeld(KeyEvent.KEYCODE_DPAD_RIGHT);

		if (keyY < 0)
			GameView.renderer.keyHeld(KeyEvent.KEYCODE_DPAD_UP);

		if (keyY > 0)
			GameView.renderer.keyHeld(KeyEvent.KEYCODE_DPAD_DOWN);
		
		
		// in this mode horizontal trackball motion decays gradually instead of being released at once
		if (GameEngine.controlMode == GameEngine.SCREEN_RACING) 
		{
			if (keyX > 0) 
			{
				if (pendingDx < 0) 
				{
					GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
					keyX = pendingDx;
				} 
				else if (pendingDx * 2 > keyX)
				{
					keyX = pendingDx;
				} 
				else 
				{
					keyX /= 2;
					if (keyX == 0)
						GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
				}
			} 
			else if (keyX < 0) 
			{
				if (pendingDx > 0)
				{
					GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
					keyX = pendingDx;
				}
				else if (pendingDx * 2 < keyX) 
				{
					keyX = pendingDx;
				} 
				else 
				{
					keyX /= 2;
					if (keyX == 0)
						GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
				}
			} 
			else
			{
				keyX = pendingDx;
			}
		} 
		else 
		{
			if (keyX < 0)
				GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
			
			if (keyX > 0)
				GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			
			keyX = pendingDx;
		}
		
		if (keyY < 0) 
		{
			GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_UP);
		}
		
		if (keyY > 0) 
		{
			GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		
		keyY = pendingDy;

		// Clears the sums so the next call sees only motion reported after this one.
		pendingDx = pendingDy = 0;
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GLContext.context 		= this;
		GLContext.powerManager 		= (PowerManager)getSystemService(POWER_SERVICE);
		GLContext.wakeLock 			= GLContext.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Asphalt33D");

		glView 	 = new GameView(this);
		
		setContentView(glView);
		
		Utils.setContext(GLContext.context);
		
		instance = this;
		
		// The screen turning off suspends the game.
		screenReceiver = new GameReceiver();
		screenReceiver.activity = this;
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
   		int _x;
   		int _y;
   		int action;
   		action 	= event.getAction();
   		_x 		= (int)event.getX();
   		_y 		= (int)event.getY();

   		// forward only action changes or moves of more than 6 pixels
   		if(lastAction != action || lastX - _x > 6 || lastX - _x < -6 || lastY - _y > 6 || lastY - _y < -6)
   		{
			GameEngine.touchEvent(action , _x , _y );
			
			// The reference point moves only when an event is forwarded, so small moves add up: of
			// two 4-pixel moves in one direction, the second is sent.
			lastAction 	= action;
			lastX 		= _x;
			lastY 		= _y;
   		}
		
   		try
   		{
   			// Each touch event, forwarded or not, holds this thread for 60 ms before it is
   			// reported as consumed.
   			Thread.sleep(60);
   		}
   		catch (Exception ex)
   		{
   			
   		}
   		
        return true;
    }
	
	// trackball motion accumulated until the next updateInput()
	private static int pendingDx = 0, pendingDy = 0;

	public static Asphalt3 instance;
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) 
	{
		if(event.getAction() == android.view.MotionEvent.ACTION_DOWN)
		{
			GameView.renderer.keyDown(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		
		if(event.getAction() == android.view.MotionEvent.ACTION_UP)
		{
			GameView.renderer.keyUp(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		
		// Horizontal motion is scaled up by 4 and vertical motion halved, and each event is
		// truncated toward zero before adding: with precision 1, an X of 0.3 adds 1 while a Y of
		// 0.3 adds 0.
		pendingDx += (int) (event.getX() * event.getXPrecision() * 4);
		pendingDy +=  (int) (event.getY() * event.getYPrecision() / 2);
		return true;
	}
	
				
}
