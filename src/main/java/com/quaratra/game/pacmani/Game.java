/*
 * Runs the game side of an Android activity: it switches between the menu, multiplayer and play
 * layouts, launches a level and prepares each frame with a camera behind the tracked creature plus
 * a HUD of overlay actors. A launch goes through startGame, which builds a new GameLoop; a worker
 * thread then prepares the board and reloads models, and startGameRunnable binds the play layout,
 * calls initGame and starts the render thread. Each update() fills one of three render queues and
 * render() draws a ready one, with manageSlot handing slots between the two threads. Sounds share
 * one SoundPool, records persist in the private file pm.rcd, and multiplayer exchanges 36-byte
 * PlayerState messages over Bluetooth or a socket link.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Game {
	/**
	 * Static and replaced by every constructed Game; supplies models, the digit animation indices
	 * and the per-slot point buffers that the minimap fills and draws.
	 */
	public static GameModels meshCache;
	/**
	 * Created by the constructor with maxSounds simultaneous streams on the music stream;
	 * playSound, stopSound and updateSounds all go through it.
	 */
	private static SoundPool soundPool;
	private static CollisionMath.Vec3 unitZ = new CollisionMath.Vec3(0.0F, 0.0F, 1.0F);
	private static CollisionMath.Vec3 unitY = new CollisionMath.Vec3(0.0F, 1.0F, 0.0F);

	/**
	 * Rebuilt whenever the record list is refreshed; saveScores notifies it after writing so a
	 * visible list redraws.
	 */
	protected ArrayAdapter recordAdapter;
	/**
	 * Set to 250 ms past the current time while a left-side touch or key is held; the right-side
	 * field below works the same way.
	 */
	protected long lastLeftTouchTime;
	protected long lastRightTouchTime;
	/**
	 * Refreshed by updateDisplayMetrics; handleTouchEvent splits the screen at half of its x to
	 * tell left from right.
	 */
	protected Point screenSize;
	protected DisplayMetrics displayMetrics;
	protected View currentView;
	/**
	 * Replaced on each accepted startGame by a new GameLoop that is also stored in
	 * mainActivity.gameState, so both references point at the current loop.
	 */
	protected GameLoop gameState;
	protected FloatBuffer vertexBuffer;
	/**
	 * Which of the two links is used depends on isWifiMode; pollConnection, readMessages and
	 * sendMessage all branch on it.
	 */
	protected BluetoothManager btConnection;
	protected SocketLink wifiConnection;
	protected pacmanInverso mainActivity;
	/**
	 * Per render slot, an RGBA colour copied from the last actor of the frame whose colorVector2
	 * alpha is visible. It stays null until initGame allocates it, which is why buildFrame wraps
	 * clearLight in a try.
	 */
	protected float[][] lightColors;
	protected View menuView;
	protected ImageView coinBlueView;
	protected ImageView coinRedView;
	protected ImageView coinGreenView;
	protected ImageView coinOrangeView;
	protected ImageView pacView;
	protected TextView loadingText;
	protected TextView levelText;
	protected TextView cocoLimitText;
	protected CheckBox autoRegenBox;
	protected CheckBox rotateTestBox;
	protected Button infoButton;
	protected PopupWindow infoPopup;
	private ProgressBar startupProgress;
	private LinearLayout selectionLayout;
	private Spinner mapSpinner;
	private ArrayList<String> mapNames;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private Animation fadeAnimation;
	private TextView fruitText;
	private ImageView fruitImage;
	private ImageView mpPacView;
	private ImageView mpRedView;
	private ImageView mpGreenView;
	private ImageView mpBlueView;
	private ImageView mpOrangeView;
	private Button multiplayerButton;
	private Button backButton;
	private Button serverButton;
	private Button clientButton;
	private ListView deviceList;
	private TextView startingText;
	/**
	 * Set by type 0 messages whose third field is 0 (hostReady) or 1 (guestReady); a type 8
	 * message clears both, and the server sends type 11 once both are true.
	 */
	private boolean hostReady;
	private boolean guestReady;
	private float[] tempColor;

	protected final int modeNone = 0;
	protected final int modeOne = 1;
	protected final int modeTwo = 2;
	protected final int modeThree = 3;
	protected final int modeUnset = -1;
	private final int stateOff = 0;
	private final int stateOn = 1;
	private final int stateTwo = 2;
	private final int stateThree = 3;
	private final int timeoutLong = 3000;
	/**
	 * Minimum gap in milliseconds between the UI ticks that updateUi forces even when nothing
	 * requested one.
	 */
	private final int timeoutShort = 1100;
	private final int timeoutMax = 5000;
	private final int slotFirst = 0;
	private final int slotSecond = 1;
	private final int maxSoundSlots = 25;
	private final int zeroIndex = 0;
	private final int oneIndex = 1;
	private final int modeOrigin = 0;
	private final int modeAlpha = 1;
	private final int modeBeta = 3;
	private final int modeGamma = 4;
	private final int roleZero = 0;
	private final int roleOne = 1;
	private final int roleTwo = 2;
	private final int roleThree = 3;

	// Input state
	public boolean leftPressed = false;
	/**
	 * Both flags are set by handleTouchEvent and handleKey and may be true together, for example
	 * with one finger on each half of the screen.
	 */
	public boolean rightPressed = false;

	/**
	 * Camera offsets read by computeCamera; startGame resets them to 0.8, 1.5 and 0 for normal
	 * play or 0.6, 0.1 and 0.5 in hard mode.
	 */
	public float cameraHeight = 0.8F;
	public float cameraBack = 1.5F;
	public float targetLift = 0.0F;
	public float cameraX = -12.0F;
	public float cameraY = -8.0F;
	public float epsilon = 0.1F;

	// Game progression
	public int currentLevel = 0;
	/**
	 * currentLevel is saved to pm.rcd and scales speeds and the threshold in startGame.
	 * pendingScore is the level waiting to become a record: hasLowRecord compares it with the
	 * current table and saveRecord resets it to -1.
	 */
	public int pendingScore = -1;
	/**
	 * Multiplier 0.9, 1.0 or 1.1 chosen from selectedDifficulty 0, 1 or 2; startGame applies it to
	 * ghost and player speed and divides the bonus speed by it.
	 */
	public float difficultyScale = 0.9F;

	/**
	 * False while loadSceneRunnable or reloadModels prepare the board; progressRunnable keeps
	 * reposting itself until it turns true.
	 */
	public boolean sceneReady = false;
	/**
	 * Set by an incoming type 3 message; uiTickRunnable consumes it to leave the play screen and
	 * stop the game loop.
	 */
	public boolean pendingMenu = false;
	public CollisionMath.Vec3 cameraOffset = new CollisionMath.Vec3(0.0F, 0.0F, 0.1F);
	public CollisionMath.Vec3 cameraTarget = new CollisionMath.Vec3();
	public float viewDistance = 10.0F;
	public boolean redrawRequested = false;
	public boolean resetRequested = false;
	public Random random = new Random();
	public boolean isFrozen = false;
	public boolean isLocked = false;
	/**
	 * Layout id that uiTickRunnable applies with setScreen on the UI thread; -1 means nothing is
	 * pending.
	 */
	public int pendingScreen = -1;
	/**
	 * Set when meshCache.loadModels fails; while true, startGame refuses to launch and leaves
	 * isRunning false. Showing the menu or multiplayer screen clears it.
	 */
	public boolean needsReload = false;
	/**
	 * Copied into gameState.bonusMode at launch; true when the pacman picture (code 100 in
	 * multiplayer) was chosen, false when a coloured coin was.
	 */
	protected boolean isSingleMode = false;
	/**
	 * Spinner position minus 2: -2 and -1 stand for the two fixed list entries and 0 upward index
	 * the .map assets. A type 5 message overwrites it with the map index the server drew.
	 */
	public int selectedMap = -1;
	public AnimatedSprite focusedActor = null;
	public ArrayList<Integer> activeIds = new ArrayList<>();
	private float viewSizeLarge = 12.0F;
	private float viewSizeSmall = 10.0F;
	/**
	 * Width in maze cells of the minimap window; updateHud uses viewSizeSmall unless single mode
	 * or bonus mode is on, which take viewSizeLarge.
	 */
	protected float viewSize = 10.0F;
	/**
	 * When false, drawHud skips the radar and its cover.
	 */
	protected boolean showExtras = true;
	/**
	 * Cleared before a scene load and set by layoutScene once models and HUD actors exist; menu
	 * taps load when it is false and launch when it is true.
	 */
	public boolean isRunning = false;
	/**
	 * Keeps prepareSceneAsync from starting a second loader thread while one is still inside
	 * layoutScene.
	 */
	public boolean isLoading = false;
	/**
	 * Set when startGame accepts a launch; menu taps do nothing while it is set, and the menu
	 * binding and type 8 messages clear it.
	 */
	private boolean launchRequested = false;
	/**
	 * Switches startGame to the closer, raised camera settings and makes computeCamera add
	 * cameraShake to eye and target.
	 */
	protected boolean isHardMode = false;
	public boolean iRotateTest = false;
	public boolean autoRegen = false;
	/**
	 * Half the measured round trip in milliseconds; the server computes it from a type 8 echo,
	 * sends it in a type 5 message and sleeps for it after sending type 11.
	 */
	protected int syncOffset = 0;
	/**
	 * Counts fade-animation cycles from 0 to 7; only even counts change the fruit hint.
	 */
	private int memoryFrame = 0;
	/**
	 * 1 inside the seasonal window computed by updateSeason, otherwise 0.
	 */
	protected int seasonState = 0;
	/**
	 * Becomes true once both players hold a pick, after which type 4 messages are ignored until a
	 * type 8 message resets it.
	 */
	private boolean mpSelectionDone = false;
	/**
	 * Pick codes: 100 pacman, 1 red, 2 blue, 3 green, 4 orange, -1 none. On both devices
	 * localSelection holds the server's pick and remoteSelection the client's, because type 4
	 * messages fill them by the sender's role.
	 */
	protected int localSelection = -1;
	protected int remoteSelection = -1;
	/**
	 * Role in the current multiplayer session; both false means single-device play, which
	 * startGame and uiTickRunnable test.
	 */
	protected boolean isServer = false;
	protected boolean isClient = false;
	/**
	 * Guards the one-time creation of the BluetoothManager on entering the multiplayer screen; the
	 * back button clears it so the next visit builds a new one.
	 */
	private boolean btInitialized = false;

	/**
	 * Starts playback as soon as a MediaPlayer finishes preparing.
	 */
	public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	};

	/**
	 * Passed to gameState.playerType: -1 for the pacman pick, 0 to 3 for red, green, blue and
	 * orange.
	 */
	public int pendingLevel = -1;
	/**
	 * 0, 1 or 2; indexes the first dimension of scoreTable and picks the button label, record
	 * colour, dot-limit text and difficultyScale.
	 */
	public int selectedDifficulty = 0;

	// Lighting parameters
	protected float[] ambientLight = new float[] { 0.25F, 0.25F, 0.25F, 0.0F };
	/**
	 * initGame overwrites this with (0, 0, 5, 0.7) at every game start.
	 */
	protected float[] lightPosition = new float[] { 0.0F, 0.0F, 4.0F, 1.0F };
	protected float[] diffuseLight = new float[] { 0.16F, 0.16F, 0.16F, 0.2F };
	protected float[] specularLight = new float[] { 0.27F, 0.27F, 0.27F, 0.0F };
	protected float[] lightDirection = new float[] { 0.0F, 0.0F, -1.0F, 0.0F };
	protected int lightIndex = -1;
	protected boolean lightingEnabled = false;
	protected Actor trackedCreature = null;
	protected boolean drawBackground = true;
	protected boolean drawDebug = false;
	protected float ambientLevel = 0.4F;
	protected int firstTexture = -1;
	protected int secondTexture = -1;
	protected float[] greenColor = new float[] { 0.0F, 1.0F, 0.0F, 1.0F };
	protected float[] redColor = new float[] { 1.0F, 0.0F, 0.0F, 1.0F };
	/**
	 * Reset by resetFrameClock on each update and whenever rendering resumes.
	 */
	protected long renderStartTime = 0L;
	/**
	 * Earliest wall time at which updateRenderMode may request another frame while rendering is
	 * inactive.
	 */
	protected long lastRenderRequest = 0L;
	/**
	 * renderActive says the surface should redraw continuously; renderModeSet records whether that
	 * mode was applied, so updateRenderMode changes the mode only on a transition.
	 */
	protected boolean renderActive = true;
	protected boolean renderModeSet = false;
	/**
	 * Camera target and eye are rewritten by computeCamera on every update; cameraUp stays +z, the
	 * vertical axis of this scene.
	 */
	protected CollisionMath.Vec3 cameraTarget2 = new CollisionMath.Vec3();
	protected CollisionMath.Vec3 cameraEye = new CollisionMath.Vec3();
	protected CollisionMath.Vec3 cameraUp = new CollisionMath.Vec3();
	/**
	 * One look-at matrix per render slot, written by buildFrame.
	 */
	protected float[][] viewMatrices = new float[3][16];
	protected boolean needsRebuild = false;
	protected long lastFrameTime = 0L;
	protected long lastTouchTime = 0L;
	protected boolean touchHandled = false;
	protected boolean keyHandled = false;
	protected boolean uiRefreshRequested = false;
	protected boolean pauseRequested = false;
	protected boolean resumeRequested = false;
	protected boolean needsStateSave = false;
	protected boolean exitRequested = false;
	protected int pendingSound = -1;
	/**
	 * Pixels per density-independent pixel in x and y: dpi divided by 160, so a 320 dpi screen
	 * gives 2.
	 */
	protected float scaleX = 1.0F;
	protected float scaleY = 1.0F;
	/**
	 * Layout id last passed to setScreen; handleKey and updateUi test it for the play and menu
	 * layouts.
	 */
	protected int currentLayout = -1;
	protected long frameInterval = 1000L;
	/**
	 * Stream count given to SoundPool and the size cap that playSound keeps on soundEntries by
	 * evicting the oldest entry.
	 */
	protected int maxSounds = 5;
	/**
	 * paused mirrors the last setRenderPaused argument; resumeRender records that a pause
	 * happened, so only an unpause after a pause restarts continuous rendering.
	 */
	protected boolean paused = false;
	protected boolean resumeRender = false;
	protected boolean pendingFrame = false;
	protected long lastUpdateTime = 0L;
	protected long lastDrawTime = 0L;
	protected long lastSyncTime = 0L;
	/**
	 * Slot indices most recently acquired by buildFrame and by drawFrame.
	 */
	protected int buildSlot = 0;
	protected int drawSlot = 0;
	protected int lastSlotTouched = -1;
	protected boolean dialogOpen = false;
	/**
	 * Lives icon and digit, created once here, unlike the HUD actors that createHudActors replaces
	 * on every layoutScene.
	 */
	protected AnimatedSprite livesIconActor = new AnimatedSprite(this);
	protected AnimatedSprite livesDigitActor = new AnimatedSprite(this);

	// Shows the optimisation progress while the scene loads
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted by startGame with a 2000 ms delay; while the scene is not ready it shows the
			// board's progress percentage and reposts itself every 2000 ms.
			if (!sceneReady) {
				try {
					gameState.game.loadingText.setText(activity.getString(R.string.optimizandom) + gameState.board.progress + "%");
				} catch (Exception e) {
				}
				try {
					mainActivity.uiHandler.postDelayed(Game.this.progressRunnable, 2000L);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Scratch vectors for the compass: the direction to aim at and the sideways axis that gives
	 * the angle its sign.
	 */
	private CollisionMath.Vec3 compassDirection = new CollisionMath.Vec3();
	private CollisionMath.Vec3 compassAxis = new CollisionMath.Vec3();
	private boolean gameStarting = false;
	private boolean scenePrepared = false;
	private CollisionMath.Vec3 eyeBehind = new CollisionMath.Vec3();
	private int touchStartIndex = -1;
	private int touchEndIndex = -1;
	private CollisionMath.Vec3 unitX = new CollisionMath.Vec3(1.0F, 0.0F, 0.0F);
	private CollisionMath.Vec3 tempPosition = new CollisionMath.Vec3();
	private CollisionMath.Vec3 tempDirection = new CollisionMath.Vec3();
	private CollisionMath.Vec3 tempNormal = new CollisionMath.Vec3();
	/**
	 * Receive buffer for packed messages; Bluetooth reads take at most 180 bytes (five messages)
	 * and socket reads at most 1024 bytes (28 whole messages).
	 */
	private byte[] packetBuffer = new byte[1024];
	private long lastPacketTime = 0L;
	/**
	 * Homogeneous origin point that the constructor wraps into originBuffer.
	 */
	private float[] origin = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
	private CollisionMath.Vec3 initialTarget = new CollisionMath.Vec3();
	private boolean isDirty = false;
	private CollisionMath.Vec3 lightTarget = new CollisionMath.Vec3();
	private CollisionMath.Vec3 lightEye = new CollisionMath.Vec3();
	private CollisionMath.Vec3 lightUp = new CollisionMath.Vec3();
	private CollisionMath.Vec3 initialEye = new CollisionMath.Vec3();
	private CollisionMath.Vec3 camForward = new CollisionMath.Vec3();
	private CollisionMath.Vec3 tempPoint = new CollisionMath.Vec3();
	private boolean updatingCamera = false;
	private float cameraAngle = 0.0F;
	private CollisionMath.Vec3 tempTarget = new CollisionMath.Vec3();
	private float[][] projectionMatrices = new float[3][16];
	private float[] identityMatrix = new float[16];
	/**
	 * Scratch matrix for the view times model product in updateMinimap.
	 */
	private float[] tempMatrix = new float[16];
	/**
	 * Text queued for toasts; showNextMessage shows and removes one entry per UI tick.
	 */
	private ArrayList<String> pendingMessages = new ArrayList<>();
	/**
	 * Minimap point count per slot, including the player point written last; drawMinimapPoints
	 * uses it to split ordinary dots from the player.
	 */
	private int[] pointCounts = new int[] { 0, 0, 0, 0 };
	private CollisionMath.Vec3 touchStart = new CollisionMath.Vec3();
	private CollisionMath.Vec3 touchEnd = new CollisionMath.Vec3();
	private CollisionMath.Vec3 touchDelta = new CollisionMath.Vec3();
	private boolean isDoubleTap = false;
	private boolean longPress = false;
	private boolean pendingRedraw = false;
	private boolean swipeHandled = false;
	private long pressStartTime = 0L;
	private boolean swipeLeft = false;
	private boolean swipeRight = false;
	private boolean swipeUp = false;
	private int swipeCount = 0;
	private CollisionMath.Vec3 swipeStart = new CollisionMath.Vec3();
	private CollisionMath.Vec3 swipeEnd = new CollisionMath.Vec3();
	private float lastFingerX = 0.0F;
	private float lastFingerY = 0.0F;
	private boolean searchFinished = false;
	private boolean btSessionActive = false;
	private boolean btStarted = true;
	/**
	 * Reused outgoing message, created only when a type 8 message arrives; the replies in cases 0,
	 * 3, 4 and 5 of readMessages write into it, so they rely on a type 8 exchange having happened
	 * first.
	 */
	private PlayerState outgoingMessage = null;
	/**
	 * gameClock runs from 0 to 9999 ms and advances in updateClock by wall time since clockBase;
	 * syncTarget and syncTolerance drive the one-shot forward correction and syncDone marks it
	 * used.
	 */
	protected long gameClock = 0L;
	protected long clockBase = 0L;
	private long syncTarget = 0L;
	private boolean syncDone = false;
	private long syncTolerance = 10L;
	private long clockDelta = 0L;
	/**
	 * Chooses the socket link over Bluetooth; the menu binding resets it to false and the
	 * multiplayer button or mode dialog sets it.
	 */
	protected boolean isWifiMode = false;
	/**
	 * Per-slot minimap model matrices and finished model-view-projection matrices;
	 * minimapTransform and minimapPoint are scratch for building them.
	 */
	private float[][] minimapModelMatrices = new float[3][16];
	private float[][] minimapMatrices = new float[3][16];
	private Body minimapTransform = new Body();
	private CollisionMath.Vec3 minimapPoint = new CollisionMath.Vec3();
	/**
	 * Offset added to both eye and target in hard mode; startGame zeroes it.
	 */
	protected CollisionMath.Vec3 cameraShake = new CollisionMath.Vec3();

	/**
	 * These runnables carry network results onto the UI thread; the catches cover views that are
	 * still null because the multiplayer layout has not been bound.
	 */
	private Runnable showSelectionRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				selectionLayout.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
			}
		}
	};

	private Runnable showStartingRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				startingText.setVisibility(View.VISIBLE);
				startupProgress.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
			}
		}
	};

	private Runnable refreshDevicesRunnable = new Runnable() {
		@Override
		public void run() {
			updateDeviceList();
		}
	};

	// Highlights the characters picked by each player
	private Runnable selectionColorsRunnable = new Runnable() {
		@Override
		public void run() {
			// Each player sees its own pick in white and the other's in magenta: the server's
			// pick, held in localSelection, is white on the server and magenta on the client.
			int localColor = 0xffffffff;
			int remoteColor = 0xffff00ff;

			if (!isServer) {
				localColor = 0xffff00ff;
				remoteColor = 0xffffffff;
			}

			try {
				mpPacView.setBackgroundColor(0);
				mpRedView.setBackgroundColor(0);
				mpBlueView.setBackgroundColor(0);
				mpGreenView.setBackgroundColor(0);
				mpOrangeView.setBackgroundColor(0);
			} catch (NullPointerException e) {
			}

			try {
				ImageView localView = null;

				// An unknown local code leaves no local highlight, while an unknown remote code
				// returns before any remote highlight.
				switch (localSelection) {
				case 100:
					localView = mpPacView;
					break;
				case 1:
					localView = mpRedView;
					break;
				case 2:
					localView = mpBlueView;
					break;
				case 3:
					localView = mpGreenView;
					break;
				case 4:
					localView = mpOrangeView;
					break;
				default:
					break;
				}

				if (localView != null) {
					localView.setBackgroundColor(localColor);
				}

				ImageView remoteView;

				switch (remoteSelection) {
				case 100:
					remoteView = mpPacView;
					break;
				case 1:
					remoteView = mpRedView;
					break;
				case 2:
					remoteView = mpBlueView;
					break;
				case 3:
					remoteView = mpGreenView;
					break;
				case 4:
					remoteView = mpOrangeView;
					break;
				default:
					return;
				}

				remoteView.setBackgroundColor(remoteColor);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Marks every entry whose soundId matches the finished sample; updateSounds then plays entries
	 * that are loaded but not yet played.
	 */
	public SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
		@Override
		public void onLoadComplete(SoundPool pool, int sampleId, int status) {
			try {
				for (int i = 0; i < soundEntries.size(); i++) {
					SoundEntry entry = null;

					try {
						entry = soundEntries.get(i);
					} catch (Exception e) {
					}

					if (entry != null && entry.soundId == sampleId) {
						entry.loaded = true;
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Non-looping players are released, and their entries removed, once playback ends.
	 */
	public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!mp.isLooping()) {
				releasePlayer(mp);
			}
		}
	};

	/**
	 * Look-at matrix for the HUD, rebuilt by layoutScene; its eye is at z 1, so actors placed at z
	 * -10 sit 11 units in front of it.
	 */
	private float[] viewMatrix = new float[16];
	/**
	 * Replaced with new instances by createHudActors on every layoutScene.
	 */
	private AnimatedSprite topLeftActor = new AnimatedSprite(this);
	private AnimatedSprite topRightActor = new AnimatedSprite(this);
	private AnimatedSprite radarActor = new AnimatedSprite(this);
	private AnimatedSprite radarCoverActor = new AnimatedSprite(this);
	private AnimatedSprite ghostLeftActor = new AnimatedSprite(this);
	private AnimatedSprite ghostMidActor = new AnimatedSprite(this);
	private AnimatedSprite ghostRightActor = new AnimatedSprite(this);
	private AnimatedSprite compassActor = new AnimatedSprite(this);
	/**
	 * Last slot handed out for building, last slot taken for drawing, and the slot buildFrame most
	 * recently finished; manageSlot starts its searches from these.
	 */
	private int lastSlot = 0;
	private int lastBusySlot = 0;
	private int lastFreeSlot = 0;
	/**
	 * Wall time at which updateUi next forces a UI tick.
	 */
	private long nextUiTick = 0L;
	/**
	 * glInitialized makes render upload the maze texture once per game and aspectAdjusted makes
	 * the HUD shift apply once; initGame clears both.
	 */
	private boolean glInitialized = false;
	private boolean aspectAdjusted = false;

	/**
	 * Runs on the UI thread when updateUi posts it. It applies a pending screen, shows one queued
	 * toast and, on a pending menu request, leaves the play screen: to the menu alone, or to the
	 * multiplayer screen after telling the peer with a type 3 message.
	 */
	private Runnable uiTickRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Every pointer state is cleared before the screen change so no touch carries over
				// into the new screen.
				if (resetRequested) {
					for (int i = 0; i < touchStates.length; i++) {
						touchStates[i] = -1;
					}
					for (int i = 0; i < touchPrevStates.length; i++) {
						touchPrevStates[i] = -1;
					}
				}

				if (pendingScreen != -1) {
					setScreen(pendingScreen);
					resetRequested = false;
					pendingScreen = -1;
				}

				if (uiRefreshRequested) {
					uiRefreshRequested = false;
				}

				if (needsStateSave) {
					needsStateSave = false;
				}
			} catch (Exception e) {
				pendingMessages.add("Uithread " + e.getMessage());
			}

			try {
				showNextMessage();

				if (pendingMenu) {
					pendingMenu = false;
					glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

					if (!isServer && !isClient) {
						setScreen(R.layout.layout_menu);
					} else {
						PlayerState message = new PlayerState();
						message.first = 3;
						message.fifth = 9;
						sendMessage(message);
						setScreen(R.layout.layout_mp);
					}

					gameState.stopped = true;
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The play layout is set before initGame because setScreen creates the GLSurfaceHolder that
	 * initGame and the render thread use; gameStarting is cleared last, so the menu accepts a new
	 * launch only after the thread has started.
	 */
	private Runnable startGameRunnable = new Runnable() {
		@Override
		public void run() {
			setScreen(R.layout.layout_xogo);
			initGame();
			System.gc();
			mainActivity.createRenderThread();
			mainActivity.renderThread.start();
			gameStarting = false;
		}
	};

	/**
	 * Runs on a worker thread started by startGame in single-device play. It prepares the board,
	 * reloads the HUD actors and every tile and creature sprite, then marks the scene ready and
	 * posts startGameRunnable to the UI thread.
	 */
	private Runnable loadSceneRunnable = new Runnable() {
		@Override
		public void run() {
			gameState.prepare();

			try {
				if (topLeftActor != null && topRightActor != null && radarActor != null && radarCoverActor != null
						&& ghostLeftActor != null && ghostMidActor != null && ghostRightActor != null && compassActor != null) {
					topLeftActor.reloadModel();
					topRightActor.reloadModel();
					radarActor.reloadModel();
					radarCoverActor.reloadModel();
					ghostLeftActor.reloadModel();
					ghostMidActor.reloadModel();
					ghostRightActor.reloadModel();
					compassActor.reloadModel();
				}

				if (gameState != null && gameState.board != null && gameState.board.grid != null) {
					for (int i = 0; i < gameState.board.grid.length; i++) {
						for (int j = 0; j < gameState.board.grid[i].length; j++) {
							SpriteNode node = gameState.board.grid[i][j];

							if (node != null && node.sprite != null) {
								node.sprite.reloadModel();
							}

							if (node != null && node.behaviors != null) {
								for (int k = 0; k < node.behaviors.size(); k++) {
									Actor creature = node.behaviors.get(k);

									if (creature != null) {
										creature.sprite.reloadModel();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}

			// Set after the reloads even when one of them threw, so progressRunnable stops polling
			// in every case.
			sceneReady = true;
			mainActivity.uiHandler.post(startGameRunnable);
		}
	};

	/**
	 * Loader body for prepareSceneAsync; isLoading is cleared only after layoutScene returns.
	 */
	public Runnable loadModelsRunnable = new Runnable() {
		@Override
		public void run() {
			layoutScene();
			isLoading = false;
		}
	};

	protected Activity activity;
	/**
	 * Alias of this for the anonymous listeners, where this names the listener instead.
	 */
	private Game gameInstance;
	/**
	 * Given to both connection classes as their callback; its run polls the active link.
	 */
	protected LoopTask loopTask;
	/**
	 * Replaced by setScreen each time the play layout is shown, and sceneRenderer.screen is
	 * updated to match.
	 */
	public GLSurfaceHolder glSurface;
	protected ArrayList<Integer> pendingIds;
	protected CameraView sceneRenderer;
	/**
	 * Initial eye-to-target distance, sqrt(0² + 5² + 5²) ≈ 7.07 for the constructor's vectors.
	 */
	protected float cameraDistance;

	// Touch controls
	private int[] touchStates;
	/**
	 * Per pointer id, up to 10: state -1 unknown, 1 down or moving, 0 released. touchPoints holds
	 * the latest position and touchDeltas the last move step, previous minus current.
	 */
	private int[] touchPrevStates;
	private CollisionMath.Vec3[] touchPoints;
	private CollisionMath.Vec3[] touchDeltas;

	private AnimatedSprite opaqueTemplate;
	private AnimatedSprite transparentTemplate;
	private AnimatedSprite spareActor;
	/**
	 * [difficulty 0..2][rank 0..4], loaded from and saved to pm.rcd; saveRecord keeps each row
	 * highest level first.
	 */
	private ScoreEntry[][] scoreTable;
	/**
	 * Requested sounds in arrival order; index 0 is the oldest, which playSound evicts first.
	 */
	private ArrayList<SoundEntry> soundEntries;
	/**
	 * One render queue per slot; slotStates holds 0 idle, 1 building, 2 ready or 3 drawing for
	 * each.
	 */
	protected ArrayList<AnimatedSprite>[] renderQueues;
	private int[] slotStates;
	/**
	 * Scratch lists reused by buildFrame on every update; transparent actors are appended after
	 * opaque ones.
	 */
	protected ArrayList<AnimatedSprite> visibleActors;
	protected ArrayList<AnimatedSprite> transparentActors;
	protected ChannelState[] channelStates;
	protected FloatBuffer originBuffer;

	/**
	 * The order matters: meshCache exists before CameraView is built, and scoreTable is filled
	 * with entries before loadScores writes names and levels into them.
	 */
	@SuppressWarnings("unchecked")
	public Game(Activity activity) {
		this.activity = activity;
		gameInstance = this;
		loopTask = new LoopTask();
		glSurface = new GLSurfaceHolder(activity);
		Matrix.setIdentityM(identityMatrix, 0);
		pendingIds = new ArrayList<>();
		meshCache = new GameModels(this.activity);
		sceneRenderer = new CameraView(this.activity, this);
		sceneRenderer.screen = glSurface;

		cameraTarget2.set(5.0F, 0.0F, 0.0F);
		initialTarget.copyFrom(cameraTarget2);
		cameraEye.set(5.0F, -5.0F, 5.0F);
		initialEye.copyFrom(cameraEye);
		cameraUp.set(0.0F, 0.0F, 1.0F);
		cameraDistance = CollisionMath.pointPointDistance(cameraTarget2, cameraEye);
		cameraAngle = 0.0F;
		sceneRenderer.setCamera(cameraTarget2, cameraEye, cameraUp);
		glSurface.gameRef = this;
		updateDisplayMetrics(this.activity);


		touchStates = new int[10];
		touchPrevStates = new int[10];
		for (int i = 0; i < touchStates.length; i++) {
			touchStates[i] = -1;
		}
		for (int i = 0; i < touchPrevStates.length; i++) {
			touchPrevStates[i] = -1;
		}

		touchPoints = new CollisionMath.Vec3[10];
		for (int i = 0; i < touchPoints.length; i++) {
			touchPoints[i] = new CollisionMath.Vec3();
		}

		touchDeltas = new CollisionMath.Vec3[10];
		for (int i = 0; i < touchDeltas.length; i++) {
			touchDeltas[i] = new CollisionMath.Vec3();
		}

		opaqueTemplate = new AnimatedSprite(gameInstance);
		opaqueTemplate.depthTest = false;
		opaqueTemplate.lit = true;
		opaqueTemplate.blendEnabled = true;
		opaqueTemplate.alpha = 1.0F;

		transparentTemplate = new AnimatedSprite(gameInstance);
		transparentTemplate.depthTest = true;
		transparentTemplate.lit = false;
		transparentTemplate.blendEnabled = false;

		spareActor = new AnimatedSprite(gameInstance);

		scoreTable = new ScoreEntry[3][5];
		for (int i = 0; i < 5; i++) {
			for (int d = 0; d < 3; d++) {
				scoreTable[d][i] = new ScoreEntry();
			}
		}

		loadScores();

		soundPool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(loadCompleteListener);

		selectedMap = -1;

		soundEntries = new ArrayList<>();
		renderQueues = new ArrayList[3];
		slotStates = new int[3];
		for (int i = 0; i < 3; i++) {
			renderQueues[i] = new ArrayList<>();
			slotStates[i] = 0;
		}

		visibleActors = new ArrayList<>();
		transparentActors = new ArrayList<>();

		channelStates = new ChannelState[3];
		for (int i = 0; i < channelStates.length; i++) {
			channelStates[i] = new ChannelState();
		}

		initBuffers();
		originBuffer = Buffers.floatBuffer(origin);
		glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	// Enables the seasonal maze between 24 October and 2 November
	private void updateSeason() {
		seasonState = 0;

		GregorianCalendar now = new GregorianCalendar();
		Calendar calendar = new GregorianCalendar();
		// Calendar months count from 0, so 9 is October and 10 November. The window runs from 24
		// October 00:00 to 2 November 00:00 of the current year, exclusive at both ends: at 1
		// November 23:00 the state is 1, at 2 November 00:01 it is 0.
		GregorianCalendar seasonStart = new GregorianCalendar(calendar.get(Calendar.YEAR), 9, 24);

		if (now.getTimeInMillis() > seasonStart.getTimeInMillis()) {
			GregorianCalendar seasonEnd = new GregorianCalendar(calendar.get(Calendar.YEAR), 10, 2);

			if (now.getTimeInMillis() < seasonEnd.getTimeInMillis()) {
				seasonState = 1;
			}
		}

		// Relies on meshCache.loadModels(), which layoutScene runs just before this.
		if (seasonState == 1) {
			meshCache.applyState(R.drawable.pared1);
			meshCache.replaceModel(57, 17);
			meshCache.replaceModel(16, 59);
		}
	}

	/**
	 * Holds the Game lock so startGame, readMessages and updateDeviceList cannot run while the HUD
	 * actors are replaced. A failed model load only sets needsReload; the HUD setup still runs and
	 * isRunning still turns true.
	 */
	private void layoutScene() {
		synchronized (this) {
			createHudActors();

			if (!meshCache.loadModels()) {
				needsReload = true;
			}

			updateSeason();

			// viewMatrix looks from (0, 0, 1) toward the origin with +y up; every HUD updateMatrix
			// uses it.
			for (int i = 0; i < 3; i++) {
				Matrix.setLookAtM(viewMatrix, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
			}

			// HUD layout in view space: negative x on the left, positive on the right, y 4 for the
			// top row and 2.5 for the compass and radar row, all at z -10. These actors draw unlit
			// and cast no shadow.
			topLeftActor.setAnimation(34);
			topLeftActor.transform.position.set(-7.0F, -3.0F, -10.0F);
			topLeftActor.shaderIndex = -1;
			topLeftActor.castShadow = false;
			topLeftActor.lit = false;
			topLeftActor.overlay = true;

			topRightActor.setAnimation(35);
			topRightActor.transform.position.set(7.0F, -3.0F, -10.0F);
			topRightActor.shaderIndex = -1;
			topRightActor.castShadow = false;
			topRightActor.lit = false;
			topRightActor.overlay = true;

			livesIconActor.setAnimation(46);
			livesIconActor.transform.position.set(-7.5F, 4.0F, -10.0F);
			livesIconActor.shaderIndex = -1;
			livesIconActor.castShadow = false;
			livesIconActor.lit = false;
			livesIconActor.overlay = true;

			// Digit actors start at 0; updateHud chooses the real digits each frame.
			livesDigitActor.setAnimation(GameModels.digitIndices[0]);
			livesDigitActor.transform.position.set(-7.0F, 4.0F, -10.0F);
			livesDigitActor.shaderIndex = -1;
			livesDigitActor.castShadow = false;
			livesDigitActor.lit = false;

			ghostLeftActor.setAnimation(GameModels.digitIndices[0]);
			ghostLeftActor.transform.position.set(7.5F, 4.0F, -10.0F);
			ghostLeftActor.shaderIndex = -1;
			ghostLeftActor.castShadow = false;
			ghostLeftActor.lit = false;

			ghostMidActor.setAnimation(GameModels.digitIndices[0]);
			ghostMidActor.transform.position.set(7.0F, 4.0F, -10.0F);
			ghostMidActor.shaderIndex = -1;
			ghostMidActor.castShadow = false;
			ghostMidActor.lit = false;

			ghostRightActor.setAnimation(GameModels.digitIndices[0]);
			ghostRightActor.transform.position.set(6.5F, 4.0F, -10.0F);
			ghostRightActor.shaderIndex = -1;
			ghostRightActor.castShadow = false;
			ghostRightActor.lit = false;

			compassActor.setAnimation(47);
			compassActor.transform.position.set(-7.0F, 2.5F, -10.0F);
			compassActor.shaderIndex = -1;
			compassActor.castShadow = false;
			compassActor.lit = false;
			// The compass is billboarded; updateHud turns it about z toward its target and scales
			// it with distance.
			compassActor.billboard = true;

			radarActor.setAnimation(50);
			radarActor.transform.position.set(6.5F, 2.5F, -10.0F);
			// Only the radar uses shader 4; render gives it the maze texture and updateHud
			// rewrites its texture coordinates per slot.
			radarActor.shaderIndex = 4;
			radarActor.castShadow = false;
			radarActor.lit = false;

			radarCoverActor.setAnimation(51);
			// Placed 0.001 in front of radarActor so the two coplanar pieces do not fight for
			// depth.
			radarCoverActor.transform.position.set(6.5F, 2.5F, radarActor.transform.position.z + 0.001F);
			radarCoverActor.shaderIndex = -1;
			radarCoverActor.castShadow = false;
			radarCoverActor.lit = false;

			// Set only at the end, so menu taps that test isRunning launch only once the HUD
			// exists.
			isRunning = true;
		}
	}

	private void resetPendingRedraw() {
		pendingRedraw = false;
	}

	/**
	 * One toast per call keeps messages from piling up on screen; the oldest entry goes first.
	 */
	private void showNextMessage() {
		if (pendingMessages.size() > 0) {
			showToast(pendingMessages.get(0));
			pendingMessages.remove(0);
		}
	}

	/**
	 * The 18 floats hold six xyz vertices; tempColor is a four-component scratch colour.
	 */
	private void initBuffers() {
		vertexBuffer = Buffers.floatBuffer(new float[18]);
		tempColor = new float[4];
	}

	/**
	 * Every pointer in the event is visited with the event's single action, so a MOVE refreshes
	 * all held pointers. Ids of 10 or more skip the arrays but still reach handleTouchEvent, which
	 * reads only the arrays.
	 */
	private void bindTouchListener() {
		glSurface.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int pointerCount = event.getPointerCount();

				for (int e = 0; e < pointerCount; e++) {
					int pointerId = event.getPointerId(e);

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						if (pointerId < touchStates.length) {
							touchStates[pointerId] = 1;

							touchDeltas[pointerId].x = event.getX(e);
							touchDeltas[pointerId].y = event.getY(e);

							touchPoints[pointerId].x = event.getX(e);
							touchPoints[pointerId].y = event.getY(e);
						}

						// A DOWN within 500 ms of the previous DOWN marks a double tap; any UP
						// clears it.
						if (System.currentTimeMillis() - lastTouchTime < 500.0F) {
							isDoubleTap = true;
						}
						lastTouchTime = System.currentTimeMillis();

						handleTouchEvent(MotionEvent.ACTION_DOWN, event, pointerId);
					}
						break;

					case MotionEvent.ACTION_UP: {
						if (pointerId < touchStates.length) {
							touchStates[pointerId] = 0;
							touchPrevStates[pointerId] = 0;

							touchPoints[pointerId].x = event.getX(e);
							touchPoints[pointerId].y = event.getY(e);
						}

						isDoubleTap = false;

						handleTouchEvent(MotionEvent.ACTION_UP, event, pointerId);
					}
						break;

					case MotionEvent.ACTION_MOVE: {
						if (pointerId < touchStates.length) {
							touchStates[pointerId] = 1;
							touchPrevStates[pointerId] = 1;

							// The delta is previous minus current, so a finger moving 30 px right
							// gives x -30.
							touchDeltas[pointerId].x = touchPoints[pointerId].x - event.getX(e);
							touchDeltas[pointerId].y = touchPoints[pointerId].y - event.getY(e);

							touchPoints[pointerId].x = event.getX(e);
							touchPoints[pointerId].y = event.getY(e);
						}

						handleTouchEvent(MotionEvent.ACTION_MOVE, event, pointerId);
					}
						break;

					case MotionEvent.ACTION_POINTER_DOWN: {
						if (pointerId < touchStates.length) {
							touchStates[pointerId] = 1;

							touchDeltas[pointerId].x = event.getX(e);
							touchDeltas[pointerId].y = event.getY(e);

							touchPoints[pointerId].x = event.getX(e);
							touchPoints[pointerId].y = event.getY(e);
						}

						handleTouchEvent(MotionEvent.ACTION_POINTER_DOWN, event, pointerId);
					}
						break;

					case MotionEvent.ACTION_POINTER_UP: {
						// Only the pointer that actually lifted, the one at getActionIndex, is
						// marked released; the others keep their state.
						if (pointerId < touchStates.length && e == event.getActionIndex()) {
							touchStates[pointerId] = 0;
							touchPrevStates[pointerId] = 0;

							touchPoints[pointerId].x = event.getX(e);
							touchPoints[pointerId].y = event.getY(e);
						}

						handleTouchEvent(MotionEvent.ACTION_POINTER_UP, event, pointerId);
					}
						break;

					default:
						break;
					}
				}

				// performClick keeps the view's click accessibility behaviour; returning true
				// consumes every touch.
				glSurface.view.performClick();

				return true;
			}
		});
	}

	/**
	 * Marks rendering active and restarts the frame clock; updateRenderMode then reapplies
	 * continuous mode.
	 */
	protected void resetFrameClock() {
		renderStartTime = System.currentTimeMillis();
		renderActive = true;
	}

	// Returns the digit at the given position (1 = units) or 0 when the value has fewer digits
	private int digitAt(int position, int value) {
		// Divides by ten once per position above 1, then takes the last digit. 71 gives 1 at
		// position 1 and 7 at position 2; at position 3 the limit 100 exceeds 71 and the result is
		// 0. 105 at position 2 becomes 10 and yields 0.
		int limit = (int) Math.pow(10.0, position - 1);

		if (value < 0) {
			return 0;
		}

		if (limit > value) {
			return 0;
		}

		for (; value > 0 && position > 1; position--) {
			if (value >= 10) {
				value /= 10;
			}
		}

		if (position > 1) {
			return 0;
		}

		return value % 10;
	}

	// Slot states: 1 building, 2 ready, 3 drawing
	private synchronized int manageSlot(int mode, int slotIndex, int slotState) {
		// Mode 3 with slotIndex 0 acquires a build slot, mode 3 with any other index acquires a
		// draw slot, and mode 4 stores slotState. The method is synchronized so the update and
		// render threads never take the same slot at once.
		switch (mode) {
		case 3: {
			if (slotIndex == 0) {
				int remaining = slotStates.length;
				// The build search starts after the last build slot and skips slots being drawn:
				// with lastSlot 0 and slot 1 drawing it returns 2. After three steps it stops and
				// takes the slot it reached.
				int newIndex = lastSlot + 1;

				if (newIndex >= renderQueues.length) {
					newIndex = 0;
				}

				while (slotStates[newIndex] == 3 && remaining > 0) {
					remaining--;
					newIndex++;

					if (newIndex >= renderQueues.length) {
						newIndex = 0;
					}
				}

				lastSlot = newIndex;
				slotStates[newIndex] = 1;
				return newIndex;
			}

			int remaining = slotStates.length;
			// The draw search starts at the slot buildFrame finished last and takes the first
			// ready one; if none is ready, three steps wrap back to lastFreeSlot and that slot is
			// drawn again.
			int readyIndex = this.lastFreeSlot;

			while (slotStates[readyIndex] != 2 && remaining > 0) {
				remaining--;
				readyIndex++;

				if (readyIndex >= renderQueues.length) {
					readyIndex = 0;
				}
			}

			lastBusySlot = readyIndex;
			slotStates[readyIndex] = 3;
			return readyIndex;
		}

		case 4:
			slotStates[slotIndex] = slotState;
			break;

		default:
			break;
		}

		// Mode 4 and unknown modes return 0.
		return 0;
	}

	/**
	 * Recomputed from all pointer states on every event, ignoring the arguments. On a
	 * 1920-pixel-wide screen a finger at x 900 counts as left and one at x 1000 as right; each
	 * held side pushes its 250 ms deadline forward.
	 */
	private void handleTouchEvent(int action, MotionEvent event, int pointerId) {
		int leftPressed_ = 0;
		int rightPressed_ = 0;

		for (int i = 0; i < touchStates.length; i++) {
			if (touchStates[i] == 1) {
				if (touchPoints[i].x < screenSize.x / 2.0F) {
					leftPressed = true;
					leftPressed_ = 1;
				} else {
					rightPressed = true;
					rightPressed_ = 1;
				}
			}
		}

		if (leftPressed_ != 0) {
			lastLeftTouchTime = System.currentTimeMillis() + 250L;
		}
		if (rightPressed_ != 0) {
			lastRightTouchTime = System.currentTimeMillis() + 250L;
		}

		// A side with no held pointer is released at once.
		if (leftPressed_ == 0)
			leftPressed = false;
		if (rightPressed_ == 0)
			rightPressed = false;
	}

	/**
	 * Takes a ready slot through manageSlot, draws its queue, then the HUD and minimap, and
	 * returns the slot to ready so it can be drawn again until buildFrame replaces it.
	 */
	private void drawFrame(GLSurfaceHolder surface, int pass) {
		int slot = manageSlot(3, 1, 0);
		drawSlot = slot;

		// Filtering and repeat wrapping apply to whichever 2D texture is bound at this point.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

		int size = renderQueues[slot].size();

		for (int i = 0; i < size; i++) {
			try {
				renderQueues[slot].get(i).draw(surface, pass);
			} catch (Exception e) {
				// An exception in one actor's draw ends the queue for this frame, but the HUD and
				// minimap are still drawn.
				i = size;
			}
		}

		drawHud(surface, pass);
		drawMinimapPoints(slot);
		manageSlot(4, slot, 2);
	}

	/**
	 * Alpha above 0.01 counts as visible; the last such actor in the frame sets focusedActor and
	 * the slot's colour.
	 */
	private void storeActorMatrix(AnimatedSprite actor, int slot) {
		if (actor.colorVector2[3] > 0.01F) {
			focusedActor = actor;

			for (int i = 0; i < lightColors[slot].length; i++) {
				lightColors[slot][i] = actor.colorVector2[i];
			}
		}
	}

	/**
	 * Tests each actor from a point 1.5 units behind the eye, so actors beside the eye still pass.
	 * An actor is kept when the cosine between its offset and the view direction exceeds 0.55,
	 * about 56.6 degrees; one straight ahead has cosine 1.
	 */
	private void collectNearActors(ArrayList<AnimatedSprite> candidateActors, ArrayList<AnimatedSprite> nearActors) {
		camForward.copyFrom(cameraTarget2);
		CollisionMath.Vec3.subtractInPlace(camForward, cameraEye);

		eyeBehind.copyFrom(camForward);
		eyeBehind.negate();
		eyeBehind.normalize();
		CollisionMath.Vec3.scaleInPlace(eyeBehind, 1.5F);
		CollisionMath.Vec3.addInPlace(eyeBehind, cameraEye);

		for (int i = 0; i < candidateActors.size(); i++) {
			AnimatedSprite actor = candidateActors.get(i);

			tempPoint.copyFrom(actor.transform.position);
			CollisionMath.Vec3.subtractInPlace(tempPoint, eyeBehind);

			if (CollisionMath.Vec3.cosAngle(tempPoint, camForward) > 0.55F)
				nearActors.add(actor);
		}
	}

	/**
	 * Copies target.length values, so source must be at least that long.
	 */
	private void copyArray(float[] target, float[] source) {
		for (int i = 0; i < target.length; i++) {
			target[i] = source[i];
		}
	}

	/**
	 * Compares ex with the characters after the last dot: level1.map matches map, a name with no
	 * dot gives z 0 and false, and a suffix shorter than ex throws inside the try and gives false.
	 * Only the start of the suffix is checked, so x.maps also matches map.
	 */
	private boolean hasExtension(String file, String ex) {
		int z;

		if (file == null)
			return false;

		try {
			z = file.lastIndexOf(".");
			z++;

			if (z > 0) {
				for (int i2 = 0; i2 < ex.length(); i2++) {
					if (ex.charAt(i2) != file.charAt(z + i2))
						return false;
				}

				return true;
			}
		} catch (Exception error) {
		}

		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bindLayout(final int layoutId) {
		int i;

		// Looks up the views of the layout just set, resets menu or multiplayer state and installs
		// every listener; setScreen calls it after setContentView, so currentView is already the
		// new root.
		switch (layoutId) {

		case R.layout.layout_menu: {
			coinBlueView = (ImageView) currentView.findViewById(R.id.cocoAzul);
			coinRedView = (ImageView) currentView.findViewById(R.id.cocoRojo);
			coinGreenView = (ImageView) currentView.findViewById(R.id.cocoVerde);
			coinOrangeView = (ImageView) currentView.findViewById(R.id.cocoNaranxa);
			pacView = (ImageView) currentView.findViewById(R.id.img_pac);
			loadingText = (TextView) currentView.findViewById(R.id.tvcarga);
			cocoLimitText = (TextView) currentView.findViewById(R.id.tv_cocolimite);
			levelText = (TextView) currentView.findViewById(R.id.tvnivel);
			infoButton = (Button) currentView.findViewById(R.id.btn_info);

			TextView redLabel = (TextView) currentView.findViewById(R.id.tvr);
			TextView greenLabel = (TextView) currentView.findViewById(R.id.tvv);
			TextView blueLabel = (TextView) currentView.findViewById(R.id.tva);
			TextView orangeLabel = (TextView) currentView.findViewById(R.id.tvn);

			final Button levelsButton = (Button) currentView.findViewById(R.id.btn_dificultad);
			RelativeLayout recordLayout = (RelativeLayout) currentView.findViewById(R.id.rlrecord);
			ListView recordList = (ListView) currentView.findViewById(R.id.lvrecord);

			mapSpinner = (Spinner) currentView.findViewById(R.id.sp_mapas);
			multiplayerButton = (Button) currentView.findViewById(R.id.btn_mp);
			fruitText = (TextView) currentView.findViewById(R.id.tv_fruta);
			fruitImage = (ImageView) currentView.findViewById(R.id.img_fruta);

			isWifiMode = false;

			// The multiplayer button hides only when neither a Bluetooth adapter nor a Wi-Fi
			// service exists.
			if (BluetoothAdapter.getDefaultAdapter() == null
					&& activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE) == null) {
				multiplayerButton.setVisibility(View.GONE);
			}

			isServer = false;
			isClient = false;
			syncOffset = 0;
			launchRequested = false;

			// The list starts with two fixed entries, so spinner position p maps to selectedMap p
			// - 2 and the .map assets start at index 0.
			mapNames = new ArrayList<String>();
			mapNames.add(activity.getString(R.string.aleatorio));
			mapNames.add(activity.getString(R.string.secuencial));

			AssetManager am = activity.getAssets();

			String[] maps = null;

			try {
				maps = am.list("");
			} catch (IOException e) {
			}

			// The .map assets are counted first so strArray is sized exactly, then filled in asset
			// order.
			int g = 0;

			for (i = 0; i < maps.length; i++) {
				if (hasExtension(maps[i], "map"))
					g++;
			}

			String[] strArray = new String[g];
			g = 0;

			for (i = 0; i < maps.length; i++) {
				String item = maps[i];

				if (hasExtension(item, "map")) {
					strArray[g] = item;
					mapNames.add(strArray[g]);
					g++;
				}
			}

			MapAdapter adapter = new MapAdapter(gameInstance);
			adapter.setMaps(mapNames);

			mapSpinner.setAdapter(adapter);

			mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedMap = position - 2;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Restores the spinner from selectedMap, the inverse of the listener: -1 to position
			// 1, -2 to 0, n to n + 2.
			if (selectedMap == -1) {
				mapSpinner.setSelection(1);
			} else if (selectedMap == -2) {
				mapSpinner.setSelection(0);
			} else {
				mapSpinner.setSelection(selectedMap + 2);
			}

			levelText.setText(activity.getString(R.string.nivel_a) + ": " + Integer.toString(currentLevel));

			// While a launch is under way the controls that would change it stay disabled.
			if (gameStarting || launchRequested) {
				try {
					infoButton.setEnabled(false);
					mapSpinner.setEnabled(false);
					multiplayerButton.setEnabled(false);
				} catch (Exception e) {
				}
			}

			// Records and progress are written each time the menu is shown.
			saveScores();

			gameState.bonusMode = isSingleMode;

			multiplayerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (BluetoothAdapter.getDefaultAdapter() == null) {
						isWifiMode = true;
					} else {
						if (activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null) {
							PopupMenus.openModeDialog(gameInstance);
							return;
						} else {
							isWifiMode = false;
						}
					}
					setScreen(R.layout.layout_mp);
				}
			});

			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenus.openInfoDialog(gameInstance);
				}
			});

			// ARGB backgrounds: green, yellow and red for difficulty 0, 1 and 2.
			if (selectedDifficulty == 0) {
				recordLayout.setBackgroundColor(0xff00ff00);
			} else if (selectedDifficulty == 1) {
				recordLayout.setBackgroundColor(0xffffff00);
			} else if (selectedDifficulty == 2) {
				recordLayout.setBackgroundColor(0xffff0000);
			}

			// startGame parses this text as the dot threshold: 15, 30 or 40.
			if (selectedDifficulty == 0) {
				cocoLimitText.setText("15");
			}

			if (selectedDifficulty == 1) {
				cocoLimitText.setText("30");
			}

			if (selectedDifficulty == 2) {
				cocoLimitText.setText("40");
			}

			// Each line is the name, a space, the level label and the level, or - when the level
			// is -1.
			String scoreLines[] = new String[scoreTable[selectedDifficulty].length];

			for (i = 0; i < scoreLines.length; i++) {
				scoreLines[i] = new String(scoreTable[selectedDifficulty][i].name);
				scoreLines[i] = scoreLines[i] + " " + activity.getString(R.string.nivel);

				if (scoreTable[selectedDifficulty][i].level == -1) {
					scoreLines[i] = scoreLines[i] + "-";
				} else {
					scoreLines[i] = scoreLines[i] + String.valueOf(scoreTable[selectedDifficulty][i].level);
				}
			}

			try {
				recordAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, scoreLines);

				recordList.setAdapter(recordAdapter);
				recordLayout.setVisibility(View.VISIBLE);
				cocoLimitText.setEnabled(true);
			} catch (Exception e) {
			}

			if (selectedDifficulty == 0) {
				levelsButton.setText(activity.getString(R.string.facil));
			} else if (selectedDifficulty == 1) {
				levelsButton.setText(activity.getString(R.string.medio));
			} else if (selectedDifficulty == 2) {
				levelsButton.setText(activity.getString(R.string.dificil));
			}

			// Difficulty can change only at level 0, so a run in progress keeps its difficulty.
			if (currentLevel > 0) {
				levelsButton.setEnabled(false);
			} else {
				levelsButton.setEnabled(true);
			}

			// Level 0 means no run is in progress, so bonus and single mode are cleared.
			if (currentLevel == 0) {
				gameState.bonusMode = false;
				isSingleMode = false;
			}

			if (selectedDifficulty == 0) {
				difficultyScale = 0.9f;
			} else if (selectedDifficulty == 1) {
				difficultyScale = 1.0f;
			} else if (selectedDifficulty == 2) {
				difficultyScale = 1.1f;
			}

			// Cycles 0, 1, 2, 0 and refreshes the label, threshold text, scale, colour and record
			// list together; taps do nothing while a game is starting.
			levelsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!gameStarting) {

						selectedDifficulty = selectedDifficulty + 1;

						if (selectedDifficulty > 2)
							selectedDifficulty = 0;

						if (selectedDifficulty == 0) {
							levelsButton.setText(activity.getString(R.string.facil));
						} else if (selectedDifficulty == 1) {
							levelsButton.setText(activity.getString(R.string.medio));
						} else if (selectedDifficulty == 2) {
							levelsButton.setText(activity.getString(R.string.dificil));
						}

						if (selectedDifficulty == 0) {
							cocoLimitText.setText("15");
						}

						if (selectedDifficulty == 1) {
							cocoLimitText.setText("30");
						}

						if (selectedDifficulty == 2) {
							cocoLimitText.setText("40");
						}

						if (selectedDifficulty == 0) {
							difficultyScale = 0.9f;
						}

						if (selectedDifficulty == 1) {
							difficultyScale = 1.0f;
						}

						if (selectedDifficulty == 2) {
							difficultyScale = 1.1f;
						}

						try {
							RelativeLayout recordLayout = (RelativeLayout) currentView.findViewById(R.id.rlrecord);

							if (selectedDifficulty == 0) {
								recordLayout.setBackgroundColor(0xff00ff00);
							} else if (selectedDifficulty == 1) {
								recordLayout.setBackgroundColor(0xffffff00);
							} else if (selectedDifficulty == 2) {
								recordLayout.setBackgroundColor(0xffff0000);
							}

							ListView recordList = (ListView) currentView.findViewById(R.id.lvrecord);

							String scoreList[] = new String[scoreTable[selectedDifficulty].length];

							for (int i = 0; i < scoreList.length; i++) {
								scoreList[i] = new String(scoreTable[selectedDifficulty][i].name);
								scoreList[i] = scoreList[i] + " " + activity.getString(R.string.nivel);

								if (scoreTable[selectedDifficulty][i].level == -1) {
									scoreList[i] = scoreList[i] + "-";
								} else {
									scoreList[i] = scoreList[i] + String.valueOf(scoreTable[selectedDifficulty][i].level);
								}
							}

							recordAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, scoreList);

							recordList.setAdapter(recordAdapter);

						} catch (NullPointerException error) {
						}
					}
				}
			});

			// A tap with no scene loaded only starts the background load, which clears isRunning,
			// so the second test fails; a later tap after layoutScene finishes launches. An
			// unfinished ghost run (level above 0, not bonus) first goes through the reset dialog
			// with -1.
			pacView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (currentLevel != 0 && !gameState.bonusMode) {
							PopupMenus.openResetDialog(gameInstance, -1);
						} else {
							pendingLevel = -1;
							isSingleMode = true;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						}
					}
				}
			});

			// Coin taps launch as a ghost with pendingLevel red 0, green 1, blue 2, orange 3, and
			// the text label beside each coin behaves the same. If the last run was single mode,
			// the reset dialog asks first and receives the colour's level.
			coinRedView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 0;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 0);
						}
					}
				}
			});

			redLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 0;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 0);
						}
					}
				}
			});

			coinGreenView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 1;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 1);
						}
					}
				}
			});

			greenLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 1;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 1);
						}
					}
				}
			});

			coinBlueView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 2;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 2);
						}
					}
				}
			});

			blueLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 2;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 2);
						}
					}
				}
			});

			coinOrangeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 3;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 3);
						}
					}
				}
			});

			orangeLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!launchRequested && !isRunning) {
						prepareSceneAsync();
					}

					if (!launchRequested && isRunning) {

						if (!isSingleMode) {
							pendingLevel = 3;

							try {
								((RelativeLayout) currentView.findViewById(R.id.rlrecord)).setVisibility(View.GONE);
								loadingText.setVisibility(View.VISIBLE);
							} catch (Exception exception) {
							}

							startGame();
						} else {
							PopupMenus.openResetDialog(gameInstance, 3);
						}
					}
				}
			});

			// Slide the menu items in from the left
			Animation translateAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			// Durations rise from 1500 to 2000 ms so the items arrive one after another;
			// fill-after keeps each at its end position.
			translateAnimation2.setDuration(1500);
			translateAnimation2.setFillAfter(true);
			coinRedView.startAnimation(translateAnimation2);
			coinRedView.setVisibility(View.VISIBLE);

			Animation translateAnimation3 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			translateAnimation3.setDuration(1600);
			translateAnimation3.setFillAfter(true);
			coinGreenView.startAnimation(translateAnimation3);
			coinGreenView.setVisibility(View.VISIBLE);

			Animation translateAnimation4 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			translateAnimation4.setDuration(1700);
			translateAnimation4.setFillAfter(true);
			coinBlueView.startAnimation(translateAnimation4);
			coinBlueView.setVisibility(View.VISIBLE);

			Animation translateAnimation5 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			translateAnimation5.setDuration(1800);
			translateAnimation5.setFillAfter(true);
			coinOrangeView.startAnimation(translateAnimation5);
			coinOrangeView.setVisibility(View.VISIBLE);

			Animation pac2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			pac2.setDuration(2000);
			pac2.setFillAfter(true);
			pacView.startAnimation(pac2);
			pacView.setVisibility(View.VISIBLE);

			fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.funde_in_espera_out);

			// Cycles through the fruit hints
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Because the count wraps after 7 and only even counts change the hint, each
					// of the four hints stays for two fade cycles.
					switch (memoryFrame) {
					case 0:
						fruitText.setText(activity.getString(R.string.memoc));
						fruitImage.setImageResource(R.drawable.cereixa);
						break;

					case 2:
						fruitText.setText(activity.getString(R.string.memof));
						fruitImage.setImageResource(R.drawable.fresa);
						break;

					case 4:
						fruitText.setText(activity.getString(R.string.memob));
						fruitImage.setImageResource(R.drawable.platano);
						break;

					case 6:
						fruitText.setText(activity.getString(R.string.memop));
						fruitImage.setImageResource(R.drawable.pina);
						break;

					default:
						break;
					}

					// Restarting from the end callback keeps the fade looping for as long as the
					// menu is shown.
					fadeAnimation.start();
					memoryFrame++;

					if (memoryFrame > 7) {
						memoryFrame = 0;
					}
				}
			});

			fruitImage.setAnimation(fadeAnimation);
			fadeAnimation.start();

			// The record dialog opens only outside bonus mode and only when pendingScore beats
			// some entry of the current difficulty.
			if (!gameState.bonusMode && hasLowRecord()) {
				try {
					PopupMenus.openRecordDialog(gameInstance);
				} catch (Exception e) {
				}
			}

			break;
		}

		case R.layout.layout_mp: {

			// Entering the multiplayer screen clears both picks and the finished-search flag.
			localSelection = -1;
			remoteSelection = -1;
			searchFinished = false;

			backButton = (Button) currentView.findViewById(R.id.btn_atras);
			serverButton = (Button) currentView.findViewById(R.id.btn_servidor);
			clientButton = (Button) currentView.findViewById(R.id.btn_cliente);
			deviceList = (ListView) currentView.findViewById(R.id.lv_emparexados);
			startingText = (TextView) currentView.findViewById(R.id.tv_arrancando);
			startupProgress = (ProgressBar) currentView.findViewById(R.id.pb_arranque);
			selectionLayout = (LinearLayout) currentView.findViewById(R.id.ll_item_seleccion);

			mpPacView = (ImageView) currentView.findViewById(R.id.img_mp_pac);
			mpRedView = (ImageView) currentView.findViewById(R.id.img_mp_rojo);
			mpGreenView = (ImageView) currentView.findViewById(R.id.img_mp_verde);
			mpBlueView = (ImageView) currentView.findViewById(R.id.img_mp_azul);
			mpOrangeView = (ImageView) currentView.findViewById(R.id.img_mp_naranxa);

			ImageView mpImage = (ImageView) currentView.findViewById(R.id.img_mp);

			startingText.setVisibility(View.GONE);
			selectionLayout.setVisibility(View.GONE);

			if (isWifiMode) {
				mpImage.setImageResource(R.drawable.wifi);
			} else {
				mpImage.setImageResource(R.drawable.experimetal);
			}

			if (!isWifiMode) {
				// The BluetoothManager and its discovery receiver are created once, until the back
				// button clears btInitialized.
				if (!btInitialized) {
					btConnection = new BluetoothManager(activity);
					btConnection.callback = loopTask;
					btConnection.registerDiscoveryReceiver();
					btInitialized = true;
					btConnection.initAdapter();
				}

				if (btConnection.connected) {
					selectionLayout.setVisibility(View.VISIBLE);
				}

				// Once connected with a role the device list is hidden, since there is nothing
				// left to choose.
				if ((isServer || isClient) && btConnection.connected) {
					deviceList.setVisibility(View.GONE);
				}

				if (isServer) {
					TextView deviceText = (TextView) currentView.findViewById(R.id.tv_txt_devices);
					deviceText.setText(R.string.espera_cliente);
				}

				if (btSessionActive) {
					clientButton.setEnabled(false);
					serverButton.setEnabled(false);
				}
			} else {

				// The first visit creates the socket link; a later visit with link status 4 shows
				// the pick row and locks the role buttons.
				if (wifiConnection == null) {
					wifiConnection = new SocketLink(activity);
					wifiConnection.callback = loopTask;
					wifiConnection.checkLocationPermission();
				} else if (wifiConnection.status == 4) {
					selectionLayout.setVisibility(View.VISIBLE);
					clientButton.setEnabled(false);
					serverButton.setEnabled(false);
				}
			}

			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Bluetooth teardown clears the session flags so a return visit starts fresh;
					// the socket link is disconnected and dropped and Wi-Fi mode is left.
					try {
						if (!isWifiMode) {
							btSessionActive = false;
							btStarted = false;
							btInitialized = false;

							if (btConnection != null) {
								btConnection.stop();
							}
						} else {
							if (wifiConnection != null) {
								wifiConnection.disconnect();
								wifiConnection = null;
							}

							isWifiMode = false;
						}

						setScreen(R.layout.layout_menu);

					} catch (Exception error) {
					}
				}
			});

			serverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// Both role buttons lock. Bluetooth starts accepting and asks to be
						// discoverable, while Wi-Fi restarts the link and shows this device's IP
						// for the client to enter.
						if (!isWifiMode) {
							clientButton.setEnabled(false);
							serverButton.setEnabled(false);
							btSessionActive = true;
							btStarted = true;
							btConnection.checkLocationPermission();
							btConnection.startAccepting();
							btConnection.requestDiscoverable(120);

							isServer = true;
							isClient = false;

							TextView deviceText = (TextView) currentView.findViewById(R.id.tv_txt_devices);
							deviceText.setText(R.string.espera_cliente);

						} else if (wifiConnection != null) {
							wifiConnection.disconnect();
							wifiConnection.resetAndEnableWifi();
							wifiConnection.getLocalIp();

							TextView deviceText = (TextView) currentView.findViewById(R.id.tv_txt_devices);
							deviceText.setText(String.format("" + activity.getString(R.string.tu_ip), wifiConnection.host));
							deviceText.setBackgroundResource(R.drawable.lborde_wf);

							wifiConnection.startServer();

							isServer = true;
							isClient = false;
						}

					} catch (Exception error) {
					}
				}
			});

			clientButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {

						// Bluetooth clears the found list and starts discovery, and pollConnection
						// later fills the device list on the UI thread; Wi-Fi opens a dialog
						// instead.
						if (!isWifiMode) {
							serverButton.setEnabled(false);
							clientButton.setEnabled(false);
							deviceList.setVisibility(View.GONE);
							btStarted = true;

							btConnection.checkLocationPermission();

							try {
								BluetoothManager.foundDevices.clear();
							} catch (ConcurrentModificationException error) {
							}

							btConnection.startDiscovery();
							Toast.makeText(activity, activity.getString(R.string.esto_lleva), Toast.LENGTH_LONG).show();

							isServer = false;
							isClient = true;

						} else if (wifiConnection != null) {
							PopupMenus.openWifiDialog(gameInstance);

							isClient = true;
							isServer = false;
						}

					} catch (Exception error) {
					}
				}
			});

			// Character picks sent to the other player
			mpPacView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A pick is only a request: type 4 with the sender's role in third (0 server,
					// 1 client) and the pick code in fourth. It takes effect when readMessages
					// handles it, on the peer directly and on the sender when the echo returns.
					PlayerState message = new PlayerState();
					message.first = 4;

					if (isServer)
						message.third = 0;

					if (isClient)
						message.third = 1;

					message.fourth = 100;
					message.fifth = 9;
					sendMessage(message);
				}
			});

			mpRedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerState message = new PlayerState();
					message.first = 4;

					if (isServer)
						message.third = 0;

					if (isClient)
						message.third = 1;

					message.fourth = 1;
					message.fifth = 9;
					sendMessage(message);
				}
			});

			mpGreenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerState message = new PlayerState();
					message.first = 4;

					if (isServer)
						message.third = 0;

					if (isClient)
						message.third = 1;

					message.fourth = 3;
					message.fifth = 9;
					sendMessage(message);
				}
			});

			mpBlueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerState message = new PlayerState();
					message.first = 4;

					if (isServer)
						message.third = 0;

					if (isClient)
						message.third = 1;

					message.fourth = 2;
					message.fifth = 9;
					sendMessage(message);
				}
			});

			mpOrangeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerState message = new PlayerState();
					message.first = 4;

					if (isServer)
						message.third = 0;

					if (isClient)
						message.third = 1;

					message.fourth = 4;
					message.fifth = 9;
					sendMessage(message);
				}
			});

			break;
		}

		default:
			break;
		}
	}

	/**
	 * Drawn in this order; the radar precedes its cover, which sits 0.001 nearer the eye.
	 */
	private void drawHud(GLSurfaceHolder surface, int pass) {
		topLeftActor.draw(surface, pass);
		topRightActor.draw(surface, pass);
		livesIconActor.draw(surface, pass);
		livesDigitActor.draw(surface, pass);
		ghostLeftActor.draw(surface, pass);
		ghostMidActor.draw(surface, pass);
		ghostRightActor.draw(surface, pass);

		if (showExtras) {
			radarActor.draw(surface, pass);
			radarCoverActor.draw(surface, pass);
		}

		compassActor.draw(surface, pass);
	}

	// Echoes a received message back to the other side
	private void forwardMessage(PlayerState message) {
		// fifth 9 marks a message from its author and the echo carries 10, which is never echoed,
		// so a message comes back at most once. buildMessage sets 10 directly, so gameplay
		// messages are not echoed.
		if (message.fifth == 9) {
			message.fifth = 10;
			sendMessage(message);
		}
	}

	private void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Draws the points updateMinimap wrote for this slot, with depth testing off so the dots draw
	 * over the HUD.
	 */
	private void drawMinimapPoints(int slot) {
		FloatBuffer buffer = meshCache.pointBuffer(slot);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_TEXTURE);

		ShaderProgram program = glSurface.getProgram(2);

		((Buffer) buffer).rewind();

		if (program != null) {
			GLES20.glUseProgram(program.program);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glUniformMatrix4fv(program.uniformLocations[3], 1, false, minimapMatrices[slot], 0);

			float[] pointSize = { 3.8F, 4.0F, 4.0F, 4.0F };
			pointSize[0] *= glSurface.textureState.pointScale;

			GLES20.glUniform4fv(program.uniformLocations[1], 1, new float[] { 0.2F, 0.9F, 0.9F, 0.5F }, 0);
			GLES20.glUniform4fv(program.uniformLocations[8], 1, pointSize, 0);
			GLES20.glVertexAttribPointer(program.attribLocations[0], 3, GLES20.GL_FLOAT, false, 0, buffer);
			GLES20.glEnableVertexAttribArray(program.attribLocations[0]);
			// All points but the last draw in the base colour; the last, the player, is drawn
			// afterwards on its own.
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pointCounts[slot] - 1);

			// The last point is the player
			float[] playerColor = { 1.0F, 1.0F, 0.2F, 0.5F };
			// The player dot is 1.5 times larger and a further 1.8 times in power mode: with
			// pointScale 1 the sizes are 3.8, 5.7 and 10.26.
			pointSize[0] *= 1.5F;

			if (gameState.powerMode) {
				playerColor[0] = 1.0F;
				playerColor[1] = 0.3F;
				playerColor[2] = 0.3F;
				pointSize[0] *= 1.8F;
			}

			GLES20.glUniform4fv(program.uniformLocations[1], 1, playerColor, 0);
			GLES20.glUniform4fv(program.uniformLocations[8], 1, pointSize, 0);
			GLES20.glDrawArrays(GLES20.GL_POINTS, pointCounts[slot] - 1, 1);
		}

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_TEXTURE);
	}

	/**
	 * Reverses buildMessage: wire types 1, 2, 14, 6, 7, 13, 15 and 16 become kinds 0 to 7. Offsets
	 * travel as hundredths, so 37 becomes 0.37; types 13 to 15 carry only a direction.
	 */
	private void handleMoveMessage(PlayerState message) {
		MoveState move = new MoveState();
		move.actorId = message.third;

		if (message.first == 1) {
			move.kind = 0;
			move.direction = message.fourth;
			move.offsetX = message.sixth / 100.0F;
			move.offsetY = message.seventh / 100.0F;
			move.counter = message.eighth;
			// A type 1 counter becomes the new sync target and re-arms the one-shot clock
			// correction in updateClock.
			syncTarget = message.eighth;
			syncDone = false;
		} else if (message.first == 2 || message.first == 6 || message.first == 7 || message.first == 16) {
			if (message.first == 2) {
				move.kind = 1;
			} else if (message.first == 6) {
				move.kind = 3;
			} else if (message.first == 7) {
				move.kind = 4;
			} else {
				move.kind = 7;
			}

			move.direction = message.fourth;
			move.offsetX = message.sixth / 100.0F;
			move.offsetY = message.seventh / 100.0F;
		} else if (message.first == 14 || message.first == 13 || message.first == 15) {
			if (message.first == 14) {
				move.kind = 2;
			} else if (message.first == 13) {
				move.kind = 5;
			} else {
				move.kind = 6;
			}

			move.direction = message.fourth;
		}

		// Any other type, such as 3 passed on by readMessages, enqueues a move with only actorId
		// set.
		gameState.enqueue(move);
	}

	/**
	 * Builds the minimap's model matrix from the radar's rotation at the compass's x, then
	 * multiplies view and projection into the slot's finished matrix.
	 */
	private void updateMinimap(int slot) {
		minimapTransform.rotation.set(radarActor.transform.rotation);
		minimapTransform.position.set(compassActor.transform.position.x, 0.4F, -10.0F);
		minimapTransform.writeMatrix(minimapModelMatrices[slot]);

		// Uses buildSlot, which buildFrame sets to the same slot before calling updateHud.
		copyArray(minimapMatrices[buildSlot], viewMatrix);
		Matrix.multiplyMM(tempMatrix, 0, minimapMatrices[buildSlot], 0, minimapModelMatrices[buildSlot], 0);
		Matrix.multiplyMM(minimapMatrices[buildSlot], 0, glSurface.textureState.projectionMatrix, 0, tempMatrix, 0);

		GameModels models = meshCache;

		if (models != null) {
			FloatBuffer buffer = models.pointBuffer(slot);
			((Buffer) buffer).rewind();

			int count = 0;

			for (int col = 0; col < gameState.board.rows; col++) {
				for (int row = 0; row < gameState.board.columns; row++) {
					SpriteNode node = gameState.board.grid[col][row];

					if (node != null) {
						for (int k = 0; k < node.behaviors.size(); k++) {
							Actor creature = node.behaviors.get(k);

							// Creatures of types 16 and 17 become dots. Positions scale into
							// -1..1: with 28 rows, x 7 gives 7 / 28 * 2 - 1 = -0.5.
							if (creature.type == 17 || creature.type == 16) {
								minimapPoint.copyFrom(node.transform.position);
								minimapPoint.x = minimapPoint.x / gameState.board.rows * 2.0F;
								minimapPoint.y = minimapPoint.y / gameState.board.columns * 2.0F;

								buffer.put(minimapPoint.x - 1.0F);
								buffer.put(minimapPoint.y - 1.0F);
								buffer.put(0.0F);

								count++;

								if (count * 3 >= buffer.capacity()) {
									break;
								}
							}
						}
					}
				}
			}

			// The player's tile goes last so drawMinimapPoints can draw it apart from the others.
			SpriteNode playerNode = gameState.pacman.currentTile;

			if (playerNode != null) {
				minimapPoint.copyFrom(playerNode.transform.position);
				minimapPoint.x = minimapPoint.x / gameState.board.rows * 2.0F;
				minimapPoint.y = 2.0F * (minimapPoint.y / gameState.board.columns);

				buffer.put(minimapPoint.x - 1.0F);
				buffer.put(minimapPoint.y - 1.0F);
				buffer.put(0.0F);

				count++;
			}

			((Buffer) buffer).rewind();
			pointCounts[slot] = count;
		}
	}

	/**
	 * The radar is turned about z by the tracked creature's heading so the minimap rotates with
	 * it.
	 */
	private void updateHud(int slot) {
		float heading = VectorAngles.angleDegrees360(trackedCreature.facing, VectorAngles.UNIT_X, VectorAngles.NEG_Y);
		radarActor.transform.rotation.setAxisAngle(VectorAngles.UNIT_Z, heading);

		topLeftActor.updateMatrix(slot, viewMatrix);
		topRightActor.updateMatrix(slot, viewMatrix);
		radarCoverActor.updateMatrix(slot, viewMatrix);
		radarActor.updateMatrix(slot, viewMatrix);

		updateMinimap(slot);

		FloatBuffer source = radarActor.getModelTexCoords(slot);
		FloatBuffer target = radarActor.getTexCoordBuffer(slot);

		gameState.board.fillActorCoords(radarActor.auxMatrices[slot]);

		int i = 0;

		// Map the minimap window around the tracked creature into texture space
		if (source != null && target != null) {
			viewSize = !isSingleMode && !gameState.bonusMode ? viewSizeSmall : viewSizeLarge;

			// The maze image fills only gridPixelWidth/viewWidth of the texture, so every maze
			// fraction is scaled by that ratio. Example: 28 columns, gridPixelWidth 280, viewWidth
			// 512 and viewSize 10 give scaleU = 280 / 28 / 512 * 10 ≈ 0.195 and centerU ≈ 0.273. y
			// is measured from the opposite edge (rows - y).
			float fracX = (trackedCreature.position.position.x + 0.5F - viewSize / 2.0F) / gameState.board.rows;
			float offsetU = (float) gameState.board.gridPixelWidth / gameState.board.viewWidth * fracX;
			float fracY = (gameState.board.columns - (trackedCreature.position.position.y + 0.5F) - (viewSize / 2.0F + 1.0F)) / gameState.board.columns;
			float offsetV = (float) gameState.board.gridPixelHeight / gameState.board.viewHeight * fracY;
			float centerU = (float) gameState.board.gridPixelWidth / gameState.board.viewWidth / 2.0F;
			float centerV = (float) gameState.board.gridPixelHeight / gameState.board.viewHeight / 2.0F;
			float scaleU = (float) gameState.board.gridPixelWidth / gameState.board.rows / gameState.board.viewWidth * viewSize;
			float scaleV = (float) gameState.board.gridPixelHeight / gameState.board.columns / gameState.board.viewHeight * viewSize;

			// Coordinates come in u, v pairs; index advances once in the body and once in the loop
			// header.
			for (int index = 0; index < source.limit(); index++) {
				int uIndex = index;
				float u = source.get(uIndex);
				index++;
				float v = source.get(index);

				target.put(uIndex, u * scaleU + centerU + offsetU);
				target.put(index, v * scaleV + centerV + offsetV);
			}

			((Buffer) target).rewind();
		}

		livesIconActor.updateMatrix(slot, viewMatrix);

		// Only 0 to 9 lives have a digit; any other count keeps the digit already shown.
		if (gameState.pacman.lives >= 0 && gameState.pacman.lives <= 9) {
			livesDigitActor.setAnimation(GameModels.digitIndices[gameState.pacman.lives]);
		}

		livesDigitActor.updateMatrix(slot, viewMatrix);

		// Remaining dots shown as three digits
		if (gameState.enemyCount - (gameState.eatenMark + gameState.threshold) < 0) {
			ghostLeftActor.setAnimation(GameModels.digitIndices[digitAt(1, 0)]);
			ghostMidActor.setAnimation(GameModels.digitIndices[digitAt(2, 0)]);
			ghostRightActor.setAnimation(GameModels.digitIndices[digitAt(3, 0)]);
		} else {
			// Shows enemyCount + 1 - (eatenMark + threshold). ghostLeftActor at x 7.5 shows units,
			// ghostMidActor tens and ghostRightActor at 6.5 hundreds. So 120 + 1 - (20 + 30) = 71
			// reads 0, 7, 1 from left to right on screen.
			ghostLeftActor.setAnimation(GameModels.digitIndices[digitAt(1, gameState.enemyCount + 1 - (gameState.eatenMark + gameState.threshold))]);
			ghostMidActor.setAnimation(GameModels.digitIndices[digitAt(2, gameState.enemyCount + 1 - (gameState.eatenMark + gameState.threshold))]);
			ghostRightActor.setAnimation(GameModels.digitIndices[digitAt(3, gameState.enemyCount + 1 - (gameState.eatenMark + gameState.threshold))]);
		}

		ghostLeftActor.updateMatrix(slot, viewMatrix);
		ghostMidActor.updateMatrix(slot, viewMatrix);
		ghostRightActor.updateMatrix(slot, viewMatrix);

		// Compass arrow towards the player, or towards the nearest catchable creature in bonus mode
		if (trackedCreature != null && gameState.pacman != null) {
			if (!gameState.bonusMode) {
				compassDirection.copyFrom(gameState.pacman.position.position);
				CollisionMath.Vec3.subtractInPlace(compassDirection, trackedCreature.position.position);

				// Colour signals power mode; bonus mode uses the opposite pairing, so the arrow's
				// colour meaning flips between the two modes.
				if (!gameState.powerMode) {
					compassActor.blue = 1.0F;
					compassActor.green = 1.0F;
				} else {
					compassActor.blue = 0.5F;
					compassActor.green = 0.9F;
				}
			} else {
				// Searches only ghosts that are alive, not caught and not dead; if none qualifies,
				// compassDirection keeps its previous value.
				float nearest = Float.MAX_VALUE;
				Actor closest = null;

				for (; i < gameState.ghosts.size(); i++) {
					Actor creature = gameState.ghosts.get(i);

					if (creature.alive && !creature.caught && !creature.dead) {
						float distance = CollisionMath.pointPointDistance(trackedCreature.position.position, creature.position.position);

						if (distance < nearest) {
							closest = creature;
							nearest = distance;
						}
					}
				}

				if (closest != null) {
					compassDirection.copyFrom(closest.position.position);
					CollisionMath.Vec3.subtractInPlace(compassDirection, trackedCreature.position.position);
				}

				if (gameState.powerMode) {
					compassActor.blue = 1.0F;
					compassActor.green = 1.0F;
				} else {
					compassActor.blue = 0.5F;
					compassActor.green = 0.9F;
				}
			}

			compassActor.red = 1.0F;

			// Z cross facing gives a horizontal axis perpendicular to the facing, which
			// angleDegrees uses to sign the angle; the arrow turns by its negative.
			compassAxis.copyFrom(VectorAngles.UNIT_Z);
			CollisionMath.Vec3.crossInPlace(compassAxis, trackedCreature.facing);

			float angle = VectorAngles.angleDegrees(compassDirection, trackedCreature.facing, compassAxis);
			compassActor.transform.rotation.setAxisAngle(VectorAngles.UNIT_Z, -angle);

			// Scale shrinks with the distance d to pacman: 1 / (0.2 d + 0.8) gives 1.25 at d 0, 1
			// at d 1 and reaches the 0.2 floor at d 21.
			float size = 1.0F / (CollisionMath.pointPointDistance(trackedCreature.position.position, gameState.pacman.position.position) * 0.2F + 0.8F);

			if (size < 0.2F) {
				size = 0.2F;
			}

			compassActor.scale.set(size, size, size);
		}

		compassActor.updateMatrix(slot, viewMatrix);
		livesIconActor.endFrame();
	}

	/**
	 * Zeroing alpha marks the slot as having no coloured actor until storeActorMatrix finds one.
	 */
	private void clearLight(int slot) {
		focusedActor = null;
		lightColors[slot][3] = 0.0F;
	}

	/**
	 * Called through LoopTask. Each poll reads waiting messages in link state 5, has the server
	 * start a clock sync with a type 8 message in state 4, rebuilds the socket link in state -1,
	 * and in Bluetooth state 6 loads bonded devices and refreshes the list on the UI thread.
	 */
	private synchronized boolean pollConnection() {
		if (!isWifiMode) {
			btConnection.setNotifying(false);
		} else {
			if (wifiConnection == null) {
				restartWifi();
				return false;
			}

			wifiConnection.setReady(false);
		}

		if (!isWifiMode) {
			if (btConnection != null && btConnection.getState() == 5) {
				readMessages();
			}
		} else {
			try {
				if (wifiConnection != null && wifiConnection.getState() == 5) {
					readMessages();
				}
			} catch (NullPointerException e) {
			}
		}

		if (!isWifiMode) {
			if (btConnection != null && btConnection.getState() == 4) {
				btSessionActive = true;
				btConnection.startDataThread();

				if (isServer) {
					PlayerState message = new PlayerState();
					message.third = 0;
					message.first = 8;
					// fourth carries the send time modulo 1000 ms for the round-trip measurement
					// and sixth the modulo-10000 clock for the client to adopt.
					message.fourth = (int) (System.currentTimeMillis() % 1000L);
					message.sixth = (int) (System.currentTimeMillis() % 10000L);
					message.fifth = 9;
					sendMessage(message);
				}
			}
		} else {
			try {
				if (wifiConnection != null && wifiConnection.getState() == 4) {
					if (isServer) {
						PlayerState message = new PlayerState();
						message.third = 0;
						message.first = 8;
						message.fourth = (int) (System.currentTimeMillis() % 1000L);
						message.sixth = (int) (System.currentTimeMillis() % 10000L);
						message.fifth = 9;
						sendMessage(message);
					}
				} else if (wifiConnection != null && wifiConnection.getState() == -1) {
					restartWifi();
				}
			} catch (NullPointerException e) {
			}
		}

		if (!isWifiMode && btConnection != null && btConnection.getState() == 6) {
			btConnection.loadBondedDevices();
			activity.runOnUiThread(refreshDevicesRunnable);
			searchFinished = true;
		}

		return true;
	}

	/**
	 * Disconnects any old link and builds a new one with this game's loop task as callback.
	 */
	private void restartWifi() {
		if (wifiConnection != null) {
			wifiConnection.disconnect();
			wifiConnection = null;
		}

		wifiConnection = new SocketLink(activity);
		wifiConnection.callback = loopTask;
		wifiConnection.resetAndEnableWifi();
		wifiConnection.checkLocationPermission();
	}

	// Each message takes 36 bytes
	private void readMessages() {
		synchronized (this) {
			PlayerState message = new PlayerState();
			// Only whole messages are decoded: a 1024-byte socket read gives 28 and the last 16
			// bytes are skipped. One PlayerState is reused for every decode.
			int count = (!isWifiMode ? btConnection.readBuffer(180, packetBuffer) : wifiConnection.readBytes(1024, packetBuffer)) / 36;

			for (int i = 0; i < count; i++) {
				message.decodeAt(packetBuffer, i);

				switch (message.first) {
				// Type 0 is readiness: third 0 marks the host ready, 1 the guest. When both are
				// ready the server sends type 11 and then sleeps syncOffset milliseconds before
				// handling the rest.
				case 0:
					updateClock();
					forwardMessage(message);

					if (message.third == 0) {
						hostReady = true;
					}

					if (message.third == 1) {
						guestReady = true;
					}

					if (isServer && guestReady && hostReady) {
						outgoingMessage.first = 11;
						outgoingMessage.third = 0;
						outgoingMessage.fifth = 9;
						sendMessage(outgoingMessage);

						try {
							Thread.sleep(syncOffset);
						} catch (Exception e) {
						}
					}
					break;

				// Type 8 starts a session: each side resets level, difficulty 1, picks and launch
				// flags and creates outgoingMessage.
				case 8:
					syncOffset = 0;
					currentLevel = 0;
					selectedDifficulty = 1;
					remoteSelection = -1;
					localSelection = -1;
					mpSelectionDone = false;
					hostReady = false;
					guestReady = false;
					launchRequested = false;
					gameStarting = false;
					outgoingMessage = new PlayerState();

					// The client stamps its own clock into seventh, adopts the server's clock from
					// sixth, and echoes.
					if (isClient) {
						message.seventh = (int) (System.currentTimeMillis() % 10000L);
						setClock(message.sixth);
					}

					forwardMessage(message);

					if (isServer) {
						// On the echo the server halves the elapsed time, allowing for the
						// modulo-1000 wrap: sent at 950 and back at 30 gives (1000 - 950 + 30) / 2
						// = 40, sent at 200 and back at 280 also gives 40. It then adopts the
						// client's clock from seventh.
						int now = (int) (System.currentTimeMillis() % 1000L);
						syncOffset = now < message.fourth ? (1000 - message.fourth + now) / 2 : Math.abs((now - message.fourth) / 2);
						setClock(message.seventh);
					}

					activity.runOnUiThread(showSelectionRunnable);
					break;

				// Type 11 starts the game on the UI thread on both sides: the client on receipt,
				// the server on the echo.
				case 11:
					updateClock();
					forwardMessage(message);
					mainActivity.uiHandler.post(startGameRunnable);
					break;

				// Type 3 is what uiTickRunnable sends on leaving the play screen in multiplayer:
				// this side follows to the multiplayer screen, and the server restarts the session
				// with a fresh type 8.
				case 3:
					forwardMessage(message);
					pendingMenu = true;

					if (isServer) {
						outgoingMessage.first = 8;
						outgoingMessage.third = 0;
						outgoingMessage.fourth = (int) (System.currentTimeMillis() % 1000L);
						outgoingMessage.sixth = (int) (System.currentTimeMillis() % 10000L);
						outgoingMessage.fifth = 9;
						sendMessage(outgoingMessage);
					}

					handleMoveMessage(message);
					break;

				case 4:
					// A pick is taken only if neither player holds that code, so a player may
					// change picks until both are chosen. Once both are set the server sends type
					// 5 with syncOffset, a map index and both picks.
					if (!mpSelectionDone) {
						if (remoteSelection != message.fourth && localSelection != message.fourth) {
							if (message.third == 0) {
								localSelection = message.fourth;
							}

							if (message.third == 1) {
								remoteSelection = message.fourth;
							}

							forwardMessage(message);
						}

						if (remoteSelection != -1 && localSelection != -1) {
							mpSelectionDone = true;

							if (isServer) {
								outgoingMessage.first = 5;
								outgoingMessage.third = syncOffset;

								if (mapNames == null) {
									outgoingMessage.fourth = 0;
								} else {
									// The map index is drawn among the .map entries only: with 6
									// list entries, (6 - 2) × r for r in [0, 1) gives 0 to 3.
									outgoingMessage.fourth = (int) ((mapNames.size() - 2.0F) * random.nextFloat());
								}

								outgoingMessage.sixth = localSelection;
								outgoingMessage.seventh = remoteSelection;
								outgoingMessage.fifth = 9;
								sendMessage(outgoingMessage);
							}
						}

						mainActivity.uiHandler.post(selectionColorsRunnable);
					}
					break;

				// Type 5 launches: the receiver adopts syncOffset and the map, an out-of-range
				// index falls back to 0, and distinct picks are copied.
				case 5:
					pendingMenu = false;
					syncOffset = message.third;
					gameClock += syncOffset;

					if (mapNames == null || message.fourth >= mapNames.size() - 2) {
						message.fourth = 0;
					}

					if (message.sixth != message.seventh) {
						localSelection = message.sixth;
						remoteSelection = message.seventh;
					}

					forwardMessage(message);
					activity.runOnUiThread(showStartingRunnable);
					selectedMap = message.fourth;

					// Here the scene loads synchronously on the message thread, unlike the menu
					// path.
					if (!launchRequested && !isRunning) {
						prepareScene();
					}

					if (!launchRequested && isRunning) {
						// Each side plays its own pick: the server from localSelection, the client
						// from remoteSelection. 100 means pacman; 1, 3 and 2 give levels 0, 1 and
						// 2, and any other code gives 3.
						if (isServer) {
							if (localSelection == 100) {
								isSingleMode = true;
								pendingLevel = -1;
							} else {
								isSingleMode = false;

								if (localSelection == 1) {
									pendingLevel = 0;
								} else if (localSelection == 3) {
									pendingLevel = 1;
								} else if (localSelection == 2) {
									pendingLevel = 2;
								} else {
									pendingLevel = 3;
								}
							}
						}

						if (isClient) {
							if (remoteSelection == 100) {
								isSingleMode = true;
								pendingLevel = -1;
							} else {
								isSingleMode = false;

								if (remoteSelection == 1) {
									pendingLevel = 0;
								} else if (remoteSelection == 3) {
									pendingLevel = 1;
								} else if (remoteSelection == 2) {
									pendingLevel = 2;
								} else {
									pendingLevel = 3;
								}
							}
						}

						// startGame skips the loader thread in multiplayer, so reloadModels does
						// that work here.
						startGame();
						reloadModels();
					}

					// Finally this side reports ready with a type 0 message carrying its role.
					outgoingMessage.first = 0;

					if (isServer) {
						outgoingMessage.third = 0;
					}

					if (isClient) {
						outgoingMessage.third = 1;
					}

					outgoingMessage.fifth = 9;
					sendMessage(outgoingMessage);
					break;

				default:
					handleMoveMessage(message);
					break;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after a Bluetooth search ends. It lists the names of found devices,
	 * and tapping an entry connects to the device at that position and makes this side the client.
	 * The end-of-search toast shows even when nothing was found.
	 */
	private void updateDeviceList() {
		synchronized (this) {
			if (deviceList != null) {
				DeviceAdapter adapter = null;
				clientButton.setEnabled(true);

				if (BluetoothManager.foundDevices.size() > 0) {
					int size = BluetoothManager.foundDevices.size();
					String[] names = new String[size];

					for (int i = 0; i < size; i++) {
						names[i] = BluetoothManager.foundDevices.get(i).getName();
					}

					adapter = new DeviceAdapter(gameInstance);
					adapter.setDevices(names);
					deviceList.setAdapter(adapter);

					deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (position >= 0) {
								try {
									if (position < BluetoothManager.foundDevices.size()) {
										BluetoothDevice device = BluetoothManager.foundDevices.get(position);
										btConnection.connect(device);
										isClient = true;
										isServer = false;
										deviceList.setVisibility(View.GONE);
									}
								} catch (IndexOutOfBoundsException e) {
								}
							}
						}
					});
				}

				Toast.makeText(activity, activity.getString(R.string.fin_busqueda), Toast.LENGTH_SHORT).show();
				clientButton.setEnabled(true);
				deviceList.setVisibility(View.VISIBLE);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Synchronous form of loadSceneRunnable's work for multiplayer launches; it reloads the HUD
	 * and creature sprites but not the tiles' own sprites, then marks the scene ready.
	 */
	private void reloadModels() {
		sceneReady = false;
		this.gameState.prepare();

		if (topLeftActor != null && topRightActor != null && radarActor != null && radarCoverActor != null && ghostLeftActor != null
				&& ghostMidActor != null && ghostRightActor != null && compassActor != null) {
			topLeftActor.reloadModel();
			topRightActor.reloadModel();
			radarActor.reloadModel();
			radarCoverActor.reloadModel();
			ghostLeftActor.reloadModel();
			ghostMidActor.reloadModel();
			ghostRightActor.reloadModel();
			compassActor.reloadModel();
		}

		if (gameState != null && gameState.board != null && gameState.board.grid != null) {
			for (int i = 0; i < gameState.board.grid.length; i++) {
				for (int j = 0; j < gameState.board.grid[i].length; j++) {
					SpriteNode node = gameState.board.grid[i][j];

					if (node != null && node.behaviors != null) {
						for (int k = 0; k < node.behaviors.size(); k++) {
							Actor creature = node.behaviors.get(k);

							if (creature != null) {
								creature.sprite.reloadModel();
							}
						}
					}
				}
			}
		}

		sceneReady = true;
	}

	/**
	 * Reads what saveScores writes: for each rank 0 to 4 and each difficulty 0 to 2, a name
	 * length, that many chars, the level and the difficulty; then currentLevel, selectedDifficulty
	 * and the flag read into isSingleMode. A missing or short file leaves every value not yet read
	 * as it was.
	 */
	private void loadScores() {
		try {
			FileInputStream fis = activity.openFileInput("pm.rcd");
			DataInputStream dis = new DataInputStream(fis);

			for (int i = 0; i < 5; i++) {
				for (int d = 0; d < 3; d++) {
					int length = dis.readInt();
					scoreTable[d][i].name = "";

					for (int c = 0; c < length; c++) {
						ScoreEntry entry = scoreTable[d][i];
						entry.name = entry.name + dis.readChar();
					}

					scoreTable[d][i].level = dis.readInt();
					scoreTable[d][i].difficulty = dis.readInt();
				}
			}

			currentLevel = dis.readInt();
			selectedDifficulty = dis.readInt();
			isSingleMode = dis.readBoolean();
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * True when any entry of the current difficulty has a lower level than pendingScore; with
	 * pendingScore -1 only a level below -1 would qualify.
	 */
	private boolean hasLowRecord() {
		try {
			for (int i = 0; i < scoreTable[selectedDifficulty].length; i++) {
				if (scoreTable[selectedDifficulty][i].level < pendingScore)
					return true;
			}
		} catch (Exception error) {
		}

		return false;
	}

	/**
	 * Decides each update whether to post uiTickRunnable: on request, after a rebuild, on a UI
	 * refresh or state save, once the renderer has no update pending after a redraw, and at least
	 * every 1100 ms. The menu layout never gets ticks.
	 */
	private void updateUi() {
		boolean initFrame;

		if (redrawRequested) {
			redrawRequested = false;
			initFrame = true;
		} else {
			initFrame = false;
		}

		if (needsRebuild) {
			clearRebuild();
			initFrame = true;
		}

		if (uiRefreshRequested || needsStateSave) {
			initFrame = true;
		}

		if (nextUiTick <= System.currentTimeMillis()) {
			nextUiTick = System.currentTimeMillis() + timeoutShort;
			initFrame = true;
		}

		if (pendingRedraw && !sceneRenderer.isUpdatePending()) {
			resetPendingRedraw();
			initFrame = true;
		}

		if (isDirty) {
			isDirty = false;
		}

		if (initFrame && currentLayout != R.layout.layout_menu) {
			mainActivity.uiHandler.post(uiTickRunnable);
		}
	}

	private void clearRebuild() {
		needsRebuild = false;
	}

	/**
	 * Fresh viewMatrix and actors on every layoutScene; anything still holding the old actors no
	 * longer affects the HUD.
	 */
	private void createHudActors() {
		viewMatrix = new float[16];

		topLeftActor = new AnimatedSprite(this);
		topRightActor = new AnimatedSprite(this);
		radarActor = new AnimatedSprite(this);
		radarCoverActor = new AnimatedSprite(this);
		ghostLeftActor = new AnimatedSprite(this);
		ghostMidActor = new AnimatedSprite(this);
		ghostRightActor = new AnimatedSprite(this);
		compassActor = new AnimatedSprite(this);
	}

	/**
	 * Kinds 0 to 7 map to wire types 1, 2, 14, 6, 7, 13, 15 and 16. Offsets are sent as truncated
	 * hundredths, 0.376 becoming 37, and fifth 10 keeps the peer from echoing.
	 */
	protected PlayerState buildMessage(MoveState eventData) {
		PlayerState result = new PlayerState();

		if (eventData.kind == 0) {
			result.first = 1;
		} else if (eventData.kind == 1) {
			result.first = 2;
		} else if (eventData.kind == 3) {
			result.first = 6;
		} else if (eventData.kind == 4) {
			result.first = 7;
		} else if (eventData.kind == 2) {
			result.first = 14;
		} else if (eventData.kind == 7) {
			result.first = 16;
		} else if (eventData.kind == 5) {
			result.first = 13;
		} else if (eventData.kind == 6) {
			result.first = 15;
		}

		result.third = eventData.actorId;
		result.fourth = eventData.direction;
		result.sixth = (int) (eventData.offsetX * 100.0f);
		result.seventh = (int) (eventData.offsetY * 100.0f);
		result.eighth = eventData.counter;
		result.fifth = 10;

		return result;
	}

	// Game clock wraps every 10 seconds
	public synchronized void updateClock() {
		try {
			// Advances by the wall time since the last call; one subtraction keeps the clock
			// within 0..9999 for steps under 10 s.
			clockDelta = (int) (System.currentTimeMillis() - clockBase);
			clockBase += clockDelta;
			gameClock += clockDelta;

			if (gameClock >= 10000L)
				gameClock -= 10000L;

			// Once per armed target: if the clock is within 1 s of syncTarget but more than
			// syncTolerance behind, it jumps to target + 10. Target 5000 with clock 4700 gives
			// 5010; clock 4995 is left alone.
			if (!syncDone) {
				if (Math.abs(gameClock - syncTarget) < 1000L && gameClock < syncTarget - syncTolerance) {
					gameClock = syncTarget + syncTolerance;
				}

				syncDone = true;
			}
		} catch (NullPointerException error) {
		}
	}

	/**
	 * Replaces the content view, so it runs on the UI thread. Non-play screens switch the GL view
	 * to on-demand rendering before the swap.
	 */
	public void setScreen(int screenId) {
		try {
			updateDisplayMetrics(activity);
		} catch (Exception e) {
		}

		currentLayout = screenId;

		if (screenId != R.layout.layout_xogo) {
			try {
				glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			} catch (Exception e) {
			}
		}

		activity.setContentView(screenId);

		switch (currentLayout) {

		case R.layout.layout_menu:
			currentView = activity.findViewById(R.id.viewMenu);
			bindLayout(R.layout.layout_menu);
			needsReload = false;

			try {
				refreshRecords();
			} catch (Exception e) {
			}

			System.gc();

			break;

		case R.layout.layout_mp:
			currentView = activity.findViewById(R.id.rl_mp);
			bindLayout(R.layout.layout_mp);
			needsReload = false;
			break;

		// Each visit to the play layout releases the old surface's texture state and overlay and
		// builds a new GLSurfaceHolder, so textures are uploaded again on the next render.
		case R.layout.layout_xogo: {
			try {
				if (glSurface != null) {
					if (glSurface.textureState != null) {
						glSurface.textureState.release();
					}
					if (glSurface.overlay != null) {
						glSurface.overlay.release();
					}
					glSurface = null;
				}
			} catch (Exception e) {
			}

			glSurface = new GLSurfaceHolder(activity);
			glSurface.gameRef = gameInstance;
			sceneRenderer.screen = glSurface;

			try {
				currentView = activity.findViewById(R.id.principal_xogo);
			} catch (Exception e) {
			}

			FrameLayout linear_gl = (FrameLayout) currentView.findViewById(R.id.linear_gl);

			// A View can have only one parent, so it is detached before being added to linear_gl.
			ViewGroup parent = (ViewGroup) glSurface.view.getParent();

			if (parent != null) {
				parent.removeView(glSurface.view);
			}

			linear_gl.addView(glSurface.view);

			resetFrameClock();

			// Asks the view to keep its EGL context across activity pauses.
			glSurface.view.setPreserveEGLContextOnPause(true);

			bindTouchListener();

			glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Stops and forgets the first entry with this owner and resource; other owners' entries for
	 * the same sound keep playing.
	 */
	protected synchronized void stopSound(int soundId, AnimatedSprite owner) {
		try {
			for (int i = 0; i < soundEntries.size(); i++) {
				SoundEntry entry = soundEntries.get(i);

				if (entry.owner == owner && entry.resourceId == soundId) {
					soundPool.stop(entry.channel);
					soundEntries.remove(i);
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A resource already in the list is not requested again, whatever its owner or loop flag. At
	 * the cap of maxSounds entries the oldest is stopped and dropped first. The new entry is only
	 * queued; updateSounds loads and plays it.
	 */
	public void playSound(int sound, boolean isloop, AnimatedSprite owner) {
		Iterator<SoundEntry> it = soundEntries.iterator();
		boolean found = false;

		while (it.hasNext()) {
			if (it.next().resourceId == sound) {
				found = true;
				break;
			}
		}

		if (!found) {
			if (soundEntries.size() >= maxSounds) {
				SoundEntry oldest = soundEntries.get(0);

				try {
					soundPool.stop(oldest.channel);
				} catch (Exception e) {
				}

				soundEntries.remove(0);
			}

			SoundEntry entry = new SoundEntry(owner, null, -1, sound);
			entry.looping = isloop;

			soundEntries.add(entry);
		}
	}

	/**
	 * Adopts a peer's clock and restarts wall-time measurement from now; syncDone true disarms the
	 * correction until a type 1 message re-arms it.
	 */
	public void setClock(long clock) {
		this.gameClock = clock;
		clockBase = System.currentTimeMillis();
		syncTarget = clock + syncTolerance;
		syncDone = true;
	}

	public void updateDisplayMetrics(Activity activity) {
		screenSize = new Point();

		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

		this.scaleX = displayMetrics.xdpi / 160.0F;
		this.scaleY = displayMetrics.ydpi / 160.0F;

		screenSize.x = this.displayMetrics.widthPixels;
		screenSize.y = this.displayMetrics.heightPixels;
	}

	/**
	 * Removes the entry owning this player and tells its owner, then stops and releases the
	 * player.
	 */
	protected void releasePlayer(MediaPlayer mp) {
		synchronized (this) {
			for (int i = 0; i < soundEntries.size(); i++) {
				SoundEntry entry = soundEntries.get(i);

				if (entry.player == mp) {
					entry.owner.removeEntry(entry.resourceId);
					soundEntries.remove(i);
					break;
				}
			}

			if (mp != null) {
				mp.stop();
				mp.release();
			}
		}
	}

	/**
	 * An active Bluetooth session takes precedence; otherwise Wi-Fi mode uses the socket link, and
	 * with neither the message is dropped.
	 */
	protected synchronized void sendMessage(PlayerState pData) {
		try {
			if (btSessionActive && pData != null && btConnection != null) {
				btConnection.enqueueMessage(pData.encode());
			} else if (isWifiMode && pData != null && wifiConnection != null) {
				wifiConnection.enqueue(pData.encode());
			}
		} catch (NullPointerException err) {
		}
	}

	// Inserts the pending score into the record table of the current difficulty
	protected void saveRecord(String name) {
		try {
			// Each row is kept highest first: the entry is inserted before the first lower level
			// and the lowest falls out. Levels 9, 7, 5, 3, -1 with pendingScore 6 become 9, 7, 6,
			// 5, 3; nothing changes when pendingScore beats no entry.
			if (selectedDifficulty >= 0 && selectedDifficulty < 3) {
				for (int i = 0; i < scoreTable[selectedDifficulty].length; i++) {
					ScoreEntry entry = scoreTable[selectedDifficulty][i];

					if (entry != null && entry.level < pendingScore) {
						for (int j = scoreTable[selectedDifficulty].length - 1; j > i; j--) {
							if (j > 0) {
								ScoreEntry lower = scoreTable[selectedDifficulty][j];
								ScoreEntry upper = scoreTable[selectedDifficulty][j - 1];
								lower.level = upper.level;
								lower.name = upper.name;
								lower.difficulty = upper.difficulty;
							}
						}

						entry.level = pendingScore;
						entry.name = name;
						entry.difficulty = selectedDifficulty;
						break;
					}
				}
			}
		} catch (NullPointerException e) {
		}

		pendingScore = -1;
	}

	/**
	 * The first call after initGame uploads the maze image and gives its texture to radarActor,
	 * whose texture coordinates updateHud sets.
	 */
	protected void render(GL10 gl, GLSurfaceHolder surface, int pass) {
		// The HUD shift runs once per game: when textureState's height to width ratio exceeds
		// 0.58, actors on the left move 0.7 right and those on the right 0.7 left, pulling the HUD
		// toward the centre.
		if (!glInitialized) {
			glInitialized = true;
			glSurface.textureState.loadTexture(gameState.board.mapBitmap);
			radarActor.maxTexture = glSurface.textureState.textureId;

			if (!aspectAdjusted) {
				if ((float) glSurface.textureState.height / glSurface.textureState.width > 0.58F) {
					radarCoverActor.transform.position.x -= 0.7F;
					radarActor.transform.position.x -= 0.7F;
					compassActor.transform.position.x += 0.7F;
					ghostRightActor.transform.position.x -= 0.7F;
					ghostMidActor.transform.position.x -= 0.7F;
					ghostLeftActor.transform.position.x -= 0.7F;
					livesDigitActor.transform.position.x += 0.7F;
					livesIconActor.transform.position.x += 0.7F;
					topLeftActor.transform.position.x += 0.7F;
					topRightActor.transform.position.x -= 0.7F;
				}

				aspectAdjusted = true;
			}
		}

		drawFrame(surface, pass);
	}

	/**
	 * Pausing stops continuous redraws; unpausing restores them only if a pause came first,
	 * restarting the frame clock.
	 */
	protected void setRenderPaused(boolean paused_) {
		this.paused = paused_;

		if (this.paused) {
			renderActive = false;
			glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			resumeRender = true;
		} else {
			if (resumeRender) {
				resetFrameClock();

				renderActive = true;
				glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}

			resumeRender = false;
		}
	}

	/**
	 * Only the play layout reacts. Left is DPAD left or numpad 4, right is DPAD right or numpad 6,
	 * and DPAD down or numpad 2 presses both. A press clears the side it does not name, so
	 * pressing right while holding left releases left; any release clears both sides.
	 */
	protected boolean handleKey(int keyCode, boolean value) {
		if (currentLayout == R.layout.layout_xogo) {
			int leftPressed_;
			int rightPressed_;

			if (value) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_NUMPAD_4) {
					leftPressed = true;
					leftPressed_ = 1;
				} else {
					leftPressed_ = 0;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_NUMPAD_6) {
					rightPressed = true;
					rightPressed_ = 1;
				} else {
					rightPressed_ = 0;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_NUMPAD_2) {
					rightPressed = true;
					leftPressed = true;

					leftPressed_ = 1;
					rightPressed_ = 1;
				}
			} else {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_NUMPAD_4) {
					leftPressed = false;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_NUMPAD_6) {
					rightPressed = false;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_NUMPAD_2) {
					rightPressed = false;
					leftPressed = false;
				}

				leftPressed_ = 0;
				rightPressed_ = 0;
			}

			if (leftPressed_ != 0) {
				lastLeftTouchTime = System.currentTimeMillis() + 250L;
			}
			if (rightPressed_ != 0) {
				lastRightTouchTime = System.currentTimeMillis() + 250L;
			}

			if (leftPressed_ == 0)
				leftPressed = false;
			if (rightPressed_ == 0)
				rightPressed = false;
		}

		// Key events are reported handled on every layout.
		return true;
	}

	/**
	 * Writes the layout loadScores reads, a null name as length 0. The trailing flag comes from
	 * gameState.bonusMode and is read back into isSingleMode.
	 */
	protected void saveScores() {
		try {
			FileOutputStream fos = gameState.activity.openFileOutput("pm.rcd", Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);

			if (scoreTable != null) {
				for (int i = 0; i < 5; i++) {
					for (int d = 0; d < 3; d++) {
						int length;

						if (scoreTable[d][i].name != null) {
							length = scoreTable[d][i].name.length();
						} else {
							length = 0;
						}

						dos.writeInt(length);

						for (int c = 0; c < length; c++) {
							dos.writeChar(scoreTable[d][i].name.charAt(c));
						}

						dos.writeInt(scoreTable[d][i].level);
						dos.writeInt(scoreTable[d][i].difficulty);
					}
				}
			}

			try {
				if (recordAdapter != null) {
					recordAdapter.notifyDataSetChanged();
				}
			} catch (Exception er) {
			}

			dos.writeInt(currentLevel);
			dos.writeInt(selectedDifficulty);

			if (gameState != null) {
				dos.writeBoolean(gameState.bonusMode);
			} else {
				dos.writeBoolean(false);
			}
			dos.close();

		} catch (Exception ex) {
		}
	}

	/**
	 * Loads on the calling thread; readMessages uses it for multiplayer launches.
	 */
	public void prepareScene() {
		isRunning = false;
		layoutScene();
		isRunning = true;
	}

	/**
	 * isRunning drops to false at once, so menu taps wait for the loader, and isLoading prevents a
	 * second loader thread.
	 */
	public void prepareSceneAsync() {
		isRunning = false;

		if (!isLoading) {
			isLoading = true;

			try {
				new Thread(loadModelsRunnable).start();
			} catch (NullPointerException e) {
				loadModelsRunnable = new Runnable() {
					@Override
					public void run() {
						layoutScene();
						isLoading = false;
					}
				};

				isLoading = false;
			}
		}
	}

	/**
	 * Rebuilds the record list for the current difficulty and returns quietly when there is no
	 * list view or table.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void refreshRecords() {
		try {
			ListView itemsList = (ListView) currentView.findViewById(R.id.lvrecord);

			if (itemsList == null || scoreTable == null)
				return;

			String scoreList[] = new String[scoreTable[selectedDifficulty].length];

			for (int i = 0; i < scoreList.length; i++) {
				scoreList[i] = new String(scoreTable[selectedDifficulty][i].name);
				scoreList[i] = scoreList[i] + " " + activity.getString(R.string.nivel);

				if (scoreTable[selectedDifficulty][i].level == -1) {
					scoreList[i] = scoreList[i] + "-";
				} else {
					scoreList[i] = scoreList[i] + String.valueOf(scoreTable[selectedDifficulty][i].level);
				}
			}

			recordAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, scoreList);
			itemsList.setAdapter(recordAdapter);
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized with layoutScene and readMessages. It refuses while models need reloading;
	 * otherwise it stops the running loop, creates the new GameLoop, sets camera, threshold and
	 * speeds, and in single-device play starts the loader thread and progress display.
	 */
	protected void startGame() {
		synchronized (this) {
			if (needsReload) {
				launchRequested = false;
				isRunning = false;
			} else {
				launchRequested = true;

				cameraShake.set(0.0F, 0.0F, 0.0F);

				if (isHardMode) {
					cameraHeight = 0.6F;
					cameraBack = 0.1F;
					targetLift = 0.5F;
				} else {
					cameraHeight = 0.8F;
					cameraBack = 1.5F;
					targetLift = 0.0F;
				}

				// Stop the previous loop if still running
				if (mainActivity.renderThread != null && mainActivity.renderThread.isAlive() && mainActivity.gameState != null) {
					mainActivity.gameState.pausedLoop = false;
					mainActivity.gameState.stopped = true;
				}

				// The old loop is stopped before a new one replaces it in both this object and the
				// activity.
				if (gameState != null) {
					gameState.stopped = true;
				}

				mainActivity.gameState = new GameLoop(activity);

				gameState = mainActivity.gameState;
				gameState.game = gameInstance;
				gameState.bonusMode = isSingleMode;
				gameState.playerType = pendingLevel;

				setRenderPaused(false);

				// gameStarting keeps a second tap from repeating this setup until
				// startGameRunnable clears it.
				if (!gameStarting) {
					try {
						// Queues are cleared only while the view is in on-demand mode.
						if (glSurface.view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
							try {
								for (int i = 0; i < renderQueues.length; i++) {
									ArrayList<AnimatedSprite> queue = renderQueues[i];

									if (queue != null) {
										queue.clear();
									}
								}

								visibleActors.clear();
								transparentActors.clear();
							} catch (Exception error) {
							}

							System.gc();
						}
					} catch (Exception e) {
					}

					try {
						infoButton.setEnabled(false);
						mapSpinner.setEnabled(false);
						multiplayerButton.setEnabled(false);
					} catch (Exception e) {
					}

					gameStarting = true;

					try {
						loadingText.invalidate();
					} catch (Exception e) {
					}

					// The threshold comes from the dot-limit text, 15, 30 or 40; bonus mode
					// inverts it, so 30 gives 55 - 30 = 25.
					int threshold = Integer.valueOf(cocoLimitText.getText().toString());

					if (!gameState.bonusMode) {
						if (threshold >= 0) {
							gameState.threshold = threshold;
						} else {
							gameState.threshold = 30;
						}
					} else {
						if (threshold >= 0) {
							gameState.threshold = 55 - threshold;
						} else {
							gameState.threshold = 30;
						}

						if (gameState.threshold < 0)
							gameState.threshold = 0;
					}

					if (!isClient && !isServer) {
						if (!gameState.bonusMode) {
							// At level 3 on medium: ghost 0.86, player 1.1, bonus 1.17, frightened
							// 0.85 and threshold 30 - 3 = 27. On hard the first two become 0.946
							// and 1.21 and bonus 1.17 / 1.1 ≈ 1.064.
							gameState.speedGhost = currentLevel * 0.02F + 0.8F;
							gameState.speedPlayer = currentLevel * 0.1F + 0.8F;
							gameState.speedBonus = 1.2F - currentLevel * 0.01F;
							gameState.speedTunnel = 1.1F;

							gameState.speedGhost *= difficultyScale;
							gameState.speedPlayer *= difficultyScale;
							gameState.speedBonus *= 1.0F / difficultyScale;

							gameState.threshold -= currentLevel;

							gameState.speedFrightened = 1.0F - currentLevel * 0.05F;

							// The frightened speed floors at 0.5, which level 10 reaches.
							if (gameState.speedFrightened < 0.5F)
								gameState.speedFrightened = 0.5F;

							gameState.speedWarp = 1.2F;

							if (gameState.threshold < 0)
								gameState.threshold = 0;
						} else {
							gameState.speedGhost = currentLevel * 0.02F + 0.8F;
							gameState.speedPlayer = currentLevel * 0.09F + 0.8F;

							gameState.speedGhost *= difficultyScale;
							gameState.speedPlayer *= difficultyScale;

							// currentLevel / 7 is integer division, so levels 0 to 6 give 1 and
							// levels 7 to 13 give 0.5^0.3 ≈ 0.81.
							gameState.speedTunnel = (float) Math.pow(1.0F / (currentLevel / 7 + 1), 0.3);
							gameState.speedFrightened = currentLevel * 0.05F + 1.0F;
							gameState.speedWarp = 1.0F;

							gameState.threshold += currentLevel;
						}
					} else {
						// Multiplayer uses a fixed threshold of 30 whatever the dot-limit text
						// says.
						gameState.threshold = 30;
						gameState.speedEaten = 0.6F;
						gameState.speedGhost = currentLevel * 0.022F + 0.8F;
						gameState.speedPlayer = currentLevel * 0.1F + 0.8F;
						gameState.speedBonus = 1.2F - currentLevel * 0.01F;
						gameState.speedWarp = 1.0F;

						gameState.speedGhost *= difficultyScale;
						gameState.speedPlayer *= difficultyScale;
						gameState.speedBonus *= 0.3F / difficultyScale;

						gameState.speedTunnel = (float) Math.pow(1.0F / (currentLevel / 7 + 1), 0.3);
					}

					sceneReady = false;

					// In multiplayer, type 5 and type 11 messages drive loading and start instead.
					if (!isServer && !isClient) {
						new Thread(loadSceneRunnable).start();
						mainActivity.uiHandler.postDelayed(progressRunnable, 2000L);
					}
				}
			}
		}
	}

	/**
	 * The camera is placed before buildFrame fills a slot, then render mode, sounds and UI ticks
	 * are handled for this update.
	 */
	public void update() {
		updateCamera();
		buildFrame();
		resetFrameClock();
		updateRenderMode();
		updateSounds();
		updateUi();
	}

	public void updateCamera() {
		computeCamera();
		sceneRenderer.setCamera(cameraTarget2, cameraEye, cameraUp);
		sceneRenderer.updateView();
		sceneRenderer.updatePick(glSurface);
		sceneRenderer.consumeResult();
	}

	/**
	 * Pauses rendering while per-game state is reset: touch arrays, minimap counts, input flags,
	 * light, message queue and render queues. Clearing glInitialized makes the next render upload
	 * the new maze texture and redo the HUD shift.
	 */
	public void initGame() {
		setRenderPaused(true);

		touchStates = new int[10];
		touchPrevStates = new int[10];
		for (int i = 0; i < touchStates.length; i++) {
			touchStates[i] = -1;
		}
		for (int i = 0; i < touchPrevStates.length; i++) {
			touchPrevStates[i] = -1;
		}

		touchPoints = new CollisionMath.Vec3[10];
		for (int i = 0; i < touchPoints.length; i++) {
			touchPoints[i] = new CollisionMath.Vec3();
		}

		touchDeltas = new CollisionMath.Vec3[10];
		for (int i = 0; i < touchDeltas.length; i++) {
			touchDeltas[i] = new CollisionMath.Vec3();
		}

		for (int i = 0; i < pointCounts.length; i++) {
			pointCounts[i] = 0;
		}

		rightPressed = false;
		leftPressed = false;
		glInitialized = false;
		aspectAdjusted = false;

		try {
			CollisionMath.Vec3 start = new CollisionMath.Vec3();
			lightPosition[0] = start.x;
			lightPosition[1] = start.y;
			lightPosition[2] = 5.0F;
			lightPosition[3] = 0.7F;
		} catch (Exception e) {
		}

		lightColors = new float[3][4];
		pendingMessages.clear();
		uiRefreshRequested = true;

		for (int i = 0; i < renderQueues.length; i++) {
			renderQueues[i].clear();
		}

		scenePrepared = false;
		setRenderPaused(false);
	}

	/**
	 * The mode changes only when renderActive changes. While inactive, at most one frame is
	 * requested every 1100 ms so the surface still refreshes.
	 */
	public void updateRenderMode() {
		if (renderActive && !renderModeSet) {
			glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			renderModeSet = true;
		}

		if (!renderActive) {
			if (renderModeSet) {
				glSurface.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				renderModeSet = false;
			}

			if (System.currentTimeMillis() > lastRenderRequest) {
				lastRenderRequest = System.currentTimeMillis() + 1100L;
				glSurface.view.requestRender();
			}
		}
	}

	protected void resetGlState() {
		glInitialized = false;
	}

	void resetInputState() {
		leftPressed = false;
		rightPressed = false;
		for (int i = 0; i < touchStates.length; i++) {
			touchStates[i] = -1;
		}
		for (int i = 0; i < touchPrevStates.length; i++) {
			touchPrevStates[i] = -1;
		}
	}

	// Places the camera behind the tracked creature
	protected void computeCamera() {
		updatingCamera = true;

		Actor tracked = this.trackedCreature;

		if (tracked != null) {
			// The eye sits cameraBack units behind along -facing and cameraHeight above the creature;
			// the target is one unit ahead, raised by targetLift. With normal settings and the
			// creature at (5, 5, 0) facing +x, the eye is (3.5, 5, 0.8) and the target is (6, 5,
			// 0).
			cameraEye.copyFrom(tracked.facing);
			cameraEye.negate();
			cameraEye.normalize();
			CollisionMath.Vec3.scaleInPlace(cameraEye, cameraBack);
			CollisionMath.Vec3.addInPlace(cameraEye, this.trackedCreature.position.position);

			// In hard single-mode play with power mode on, the eye rises a further 0.2.
			if (isSingleMode && gameState.powerMode && isHardMode) {
				cameraEye.z += cameraHeight + 0.2F;
			} else {
				cameraEye.z += cameraHeight;
			}

			cameraTarget2.copyFrom(this.trackedCreature.position.position);
			CollisionMath.Vec3.addInPlace(cameraTarget2, this.trackedCreature.facing);
			cameraTarget2.z += targetLift;

			// Shake moves eye and target by the same offset, so the view shifts without turning.
			if (isHardMode) {
				CollisionMath.Vec3.addInPlace(cameraEye, cameraShake);
				CollisionMath.Vec3.addInPlace(cameraTarget2, cameraShake);
			}

		}

		updatingCamera = false;
	}

	/**
	 * Takes a build slot, empties its queue and the scratch lists and clears the slot's colour
	 * before gathering the scene.
	 */
	protected void buildFrame() {
		int index = manageSlot(3, 0, 0);
		buildSlot = index;

		renderQueues[index].clear();
		visibleActors.clear();
		transparentActors.clear();

		try {
			clearLight(index);
		} catch (Exception e) {
		}

		computeCamera();

		Matrix.setLookAtM(viewMatrices[index], 0, cameraEye.x, cameraEye.y, cameraEye.z, cameraTarget2.x, cameraTarget2.y, cameraTarget2.z,
				cameraUp.x, cameraUp.y, cameraUp.z);

		try {
			// Actors on the tracked creature's tile siblings get matrices and colour for this
			// slot; an exception skips the rest of this stage but the frame is still finished.
			for (SpriteNode node : gameState.game.trackedCreature.currentTile.siblings) {
				node.collectRenderables(visibleActors, transparentActors);
			}

			visibleActors.addAll(transparentActors);

			for (AnimatedSprite actor : visibleActors) {
				actor.updateMatrices(index);
				storeActorMatrix(actor, index);
			}
		} catch (Exception er) {
		}

		try {
			updateHud(index);
		} catch (Exception er) {
		}

		for (AnimatedSprite actor : visibleActors) {
			actor.endFrame();
		}

		// Matrices were prepared above for the siblings. Only the actors of the children that pass
		// collectNearActors reach the draw queue.
		try {
			SpriteNode root = gameState.game.trackedCreature.currentTile;
			visibleActors.clear();
			transparentActors.clear();

			for (SpriteNode sub : root.children) {
				sub.collectRenderables(visibleActors, transparentActors);
			}

			visibleActors.addAll(transparentActors);
		} catch (Exception er) {
		}

		collectNearActors(visibleActors, renderQueues[index]);

		// Recording the slot before marking it ready points drawFrame's search straight at this
		// newest slot.
		lastFreeSlot = index;
		manageSlot(4, index, 2);
	}

	/**
	 * The first pass issues one load per new entry; when the list holds more than maxSounds + 1
	 * entries the entry is marked loaded and played instead, so it is never started.
	 */
	public void updateSounds() {
		Iterator<SoundEntry> it = soundEntries.iterator();

		while (it.hasNext()) {
			SoundEntry entry = it.next();

			try {
				if (!entry.loadRequested) {
					entry.loadRequested = true;

					if (soundEntries.size() <= maxSounds + 1) {
						entry.soundId = soundPool.load(activity, entry.resourceId, 0);
						continue;
					}

					entry.loaded = true;
					entry.played = true;
				}
			} catch (Exception e) {
				pendingMessages.add("spLoader " + e.getMessage());
			}
		}

		// The second pass starts each loaded entry once; SoundPool loop -1 repeats until stopped
		// and 0 plays once.
		for (SoundEntry entry : soundEntries) {
			if (entry.loaded && !entry.played) {
				if (entry.looping) {
					entry.channel = soundPool.play(entry.soundId, 1.0F, 1.0F, 1, -1, 1.0F);
				} else {
					entry.channel = soundPool.play(entry.soundId, 1.0F, 1.0F, 1, 0, 1.0F);
				}

				entry.played = true;
			}
		}

		// Unload one-shot sounds once they have been played
		for (int i = 0; i < soundEntries.size(); i++) {
			SoundEntry entry = soundEntries.get(i);

			if (!entry.looping && entry.played) {
				try {
					soundPool.unload(entry.soundId);

					// Stepping i back after a removal keeps the next entry from being skipped.
					soundEntries.remove(i);
					i--;
				} catch (Exception e) {
				}
			}

			if (i < 0)
				break;
		}
	}

	void setFullscreen() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Locks the activity to landscape; windowParams only records the same orientation.
	 */
	void lockLandscape() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		windowParams = new WindowManager.LayoutParams();
		windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/**
	 * Lifecycle of one request: queued by playSound, loadRequested and soundId set by
	 * updateSounds, loaded set by loadCompleteListener, played once started, with channel holding
	 * the stream id used to stop it.
	 */
	private class SoundEntry {
		public int soundId;
		public MediaPlayer player = null;
		public int resourceId = -1;
		public int channel = 0;
		public boolean looping = false;
		public boolean loaded = false;
		public boolean played = false;
		public boolean loadRequested = false;
		public AnimatedSprite owner;

		public SoundEntry(AnimatedSprite owner_, MediaPlayer player_, int initialId, int resourceId_) {
			owner = owner_;
			player = player_;
			resourceId = resourceId_;
		}
	}

	private class ChannelState {
		public int[] ids = { -1, -1, -1 };
		public int[] bufferIds = { -1, -1, -1 };
		public float[] volumes = { 1.0F, 1.0F, 1.0F };
	}

	/**
	 * Polls only when the chosen transport exists: the socket link in Wi-Fi mode, the
	 * BluetoothManager otherwise; any exception from polling is discarded.
	 */
	public class LoopTask implements Runnable {
		LoopTask() {
		}

		@Override
		public void run() {
			try {
				if ((!isWifiMode || wifiConnection != null) && (btConnection != null || isWifiMode)) {
					pollConnection();
				}
			} catch (Exception error) {
			}
		}
	}
}
