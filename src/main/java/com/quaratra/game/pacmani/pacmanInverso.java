/*
 * Activity that creates Game and GameLoop on its first resume and links them to each other.
 * onPause asks the loop to pause and waits for it. A later onResume reapplies fullscreen,
 * landscape and the current layout and releases that pause. onDestroy stops the loop and the
 * network connections, and regaining focus schedules the system bars to be hidden again.
 */
package com.quaratra.game.pacmani;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

/**
 * Activity that owns GameLoop and Game, and bridges lifecycle, key and activity-result events to
 * them.
 */
public class pacmanInverso extends android.app.Activity
{
	
	public GameLoop gameState;
	public Game game;
	
	
    protected Thread renderThread;
	public int frameMillis = 1000;
	public Handler uiHandler = new Handler(Looper.getMainLooper());
	protected boolean resumed = false;
	protected boolean started = false;

	
	/**
	 * Runs gameLoop on the calling thread. createRenderThread only wraps it in a new Thread and
	 * does not start it.
	 */
	protected Runnable loopRunnable = new Runnable()
	{
		public void run()
		{
			gameState.gameLoop();
		}
	};

	
	
	protected void createRenderThread()
	{
		renderThread = new Thread(loopRunnable);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent intent)
	{	
		// Results go to btConnection only when it exists and reports available. super runs in
		// either case.
		if(gameState!=null && gameState.game!=null &&
				gameState.game.btConnection!=null && gameState.game.btConnection.available) {
			gameState.game.btConnection.onActivityResult(requestCode, resultCode, intent);
		} 

		super.onActivityResult(requestCode, resultCode, intent);
		
	}
	
	

	boolean initialized = false;
	boolean finished = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		

        View decorView = getWindow().getDecorView();

        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                					| View.SYSTEM_UI_FLAG_FULLSCREEN
                					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
	}
	
	
	
    @Override
    protected void onDestroy()
    {
        // Any exception is swallowed, so initialized is still reset and super.onDestroy still
        // runs.
        try
        {
            if (gameState!=null)
            {
                gameState.pausedLoop = false;
                gameState.wasPaused = false;
                gameState.stopped = true;
            }

            if (game!=null && game.btConnection!=null)
            {
                game.btConnection.stop();
            }

            if (game!=null && game.wifiConnection!=null)
            {
                game.wifiConnection.disconnect();
            }

            // Switch the GL view to on-demand rendering before super.onDestroy().
            if (game!=null && game.glSurface!=null && game.glSurface.view!=null)
            {
                game.glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
        catch (Exception e) {}

        initialized = false;
        super.onDestroy();
    }
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Depends on gameState existing, which onResume creates.
		gameState.game.handleKey(keyCode, true);
		return super.onKeyDown(keyCode, event);
    }



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		gameState.game.handleKey(keyCode, false);
		return super.onKeyUp(keyCode, event);
    }
	
	
	
	private boolean pausing = false;
	
	
	@Override
	protected void onPause()
	{
		long millis;
		
		// pausing stays true for the whole body, so an onResume reached meanwhile skips its setup.
		pausing = true;
		
		gameState.pausedLoop = true;
		
		// Polls every 10 ms until the loop reports wasPaused or stops running. After 500 ms,
		// wasPaused is forced to true so the wait ends.
		millis = System.currentTimeMillis() + 500;
		
		while (!gameState.wasPaused &&	gameState.running)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (Exception e) {}
			
			if (System.currentTimeMillis()>millis)
			{
				gameState.wasPaused = true;
			}
		}
		if(game!=null) {
			game.resetGlState();
		}
		super.onPause();
		
		
		pausing = false;
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Game and GameLoop are created once and reused on later resumes.
		if(game==null) {
            gameState = new GameLoop(this);
            game = new Game(this);
            game.gameState = gameState;
            gameState.game = game;
            game.mainActivity = this;
        }
        
		if (!pausing)
		{
			game.setFullscreen();
			game.lockLandscape();
			game.resetInputState();

			// The first resume shows the menu and prepares the scene. If that throws, a new Game
			// is built around the existing GameLoop and preparation is tried once more, and a
			// second failure propagates.
			if (!initialized)
			{
				game.setScreen(R.layout.layout_menu);
				try {
					game.prepareSceneAsync();
				} catch (Exception e) {
					if (game != null) {
						gameState = game.gameState;
						game = new Game(this);
						game.gameState = gameState;
						gameState.game = game;
						game.mainActivity = this;
						game.resetInputState();
						game.prepareSceneAsync();
					}
				}
			}
			else
			{
				// Later resumes restore the last layout and release the pause set in onPause.
				game.setScreen(game.currentLayout);
				gameState.pausedLoop = false;
			}
			
			initialized = true;
		}
	}
	
	
	private Runnable hideUiRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Picks one of two fixed flag sets, depending on whether the SDK level is below 19.
			int uiOptions = Build.VERSION.SDK_INT < 19 ? 518	: 4614;

			getWindow().getDecorView().setSystemUiVisibility(uiOptions); 
		}
	};

	
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
        if (hasFocus)
		{
        	// Each focus gain posts another run one second later.
        	uiHandler.postDelayed(hideUiRunnable, 1000);	
        }
	}
	
	
}
