package ua.od.restretail.fastfood;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Basic parameters which characterize restaurant
 */
public class MyAppl extends Application {
	/**
	 * Name of restaurant
	 */
    public static String restName = "Restaurant Retail Control";
    /**
     * Server address
     */
    public static String ipAddress = "";
    public static String phpDataBase = "";
    /**
     * WEB Terminal parameter
     */
    public static int terminal = 1; 

     /**
     * Create screen table blocked
     */
    public static boolean blokPanel = false;
    
    /**
     * If zakaz is empty
     */ 
    public static boolean zakazEmpty = true;
    /**
     * Demo variant
     */    
    public static boolean demo = false;

    public static int person = 0;
    public static int panel = 1;
    
    /**
     * Level tables selection
     */
	public static int level = 1;

    /**
     * Image padding
     */
    public static int paddingImg = 0;

    /**
     * Fonts for various purposes application
     */
    public static int scaleFont = 0;
    public static int scaleFontPanel = 0;    
    public static int scaleFontFrgmt = 0;    

    /**
     *  Flags sounds and address creating table
     */
    public static boolean allSoundOn = true;
    public static boolean keySoundOn = true;
    public static boolean threeLevelOn = true;

    public static String[] menuName;
    /**
     * Constant values
     */
    public static final int height = 480;
    /**
     * Screen data description and scale
     */
    public static int screenWidth;
	public static int screenHeight; 
    public static float screenDensity;

	/**
	 * Operating table number MENU list
	 */    
    public static String[] panelName;

    /**
     * Parameter panel from menu
     */
    public static int panelWidth;
    /**
     * Main background layout
     */
    public static Integer mainLayout;
 

    /**
     * Click sound player
     */
	public static MediaPlayer mPlayer;
    public static Uri ringtone;

    /**
     * Set in onCreate; null before the Application has been created.
     */
    private static MyAppl singleton;
    public static MyAppl getInstance(){
        return singleton;
    }
    
	@Override
	public final void onCreate() {		
		super.onCreate();
				singleton = this;
				
				// Reads the real display size once at start-up; later rotation does not update
				// these values.
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager mm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
				mm.getDefaultDisplay().getMetrics(metrics);
				screenDensity = metrics.density;

				// Orientation is normalised so screenWidth is always the longer side: a 720x1280
				// portrait screen yields width 1280 and height 720.
				int scrW = metrics.widthPixels;
				int scrH = metrics.heightPixels;

				// Width is always the longer side
				if (scrH < scrW) {
					screenWidth = scrW;
					screenHeight =scrH;
				} else {
					screenWidth = scrH;
					screenHeight = scrW;
				}

				// Created once for the whole process and never released; playRingtone depends on
				// it being non-null.
				mPlayer = MediaPlayer.create(this, R.raw.click);
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Restarts the click from the beginning when pressed again mid-play, so rapid presses each
	 * sound.
	 */
	public static void playRingtone() {
		if (mPlayer.isPlaying()) {
			// Rewind instead of stop(), which would need prepare() before start()
			mPlayer.pause();
			mPlayer.seekTo(0);
		}
		mPlayer.start();
	}

}
