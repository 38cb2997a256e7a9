/*
 * Drives the main ordering screen of a fast-food terminal: six product-button fragments in a 3x2
 * grid, seven panel fragments acting as category tabs, and buttons to view the order, clear it, or
 * search by name. Work is handed to background services started with an integer "type" plus a
 * server "command" or a KeyDialog line. Results come back as broadcasts caught by five inner
 * receivers. The chain runs from the panel list, to the menu for the chosen panel and level, to
 * button texts and images, to order quantities. Parsed data lives in static lists and in MyAppl
 * fields that other classes read.
 */
package ua.od.restretail.fastfood;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives quantity changes from button fragments and panel/level changes from panel fragments
 * through their callback interfaces, and handles its own three buttons.
 */
public class MainActivity extends Activity implements MyFragment.FrgChangeKol,MyPnlFragment.FrgChangePanel,Button.OnClickListener {

	/**
	 * Parallel lists from the menu response: index i across tovarKeys, tovarCod, tovarName,
	 * tovarPrice and tovarKolUp describes one product; all are replaced on each menu broadcast.
	 */
	public static ArrayList<Integer> tovarKeys;
	public static ArrayList<Integer> tovarCod;
	public static ArrayList<String> tovarName;
	public static ArrayList<String> tovarPrice;
	/**
	 * Parallel lists from the order-update broadcast: each index pairs a product code with a
	 * quantity and a message.
	 */
	public static ArrayList<Integer> reqrCod;
	public static ArrayList<Integer> reqrKol;
	public static ArrayList<String> reqrMsg;
	/**
	 * Static so other classes can reach the spinner and the total label directly.
	 */
	public static ProgressBar loader;
	public static TextView txtSumma;
	public static ArrayList<Integer> tovarKolUp;
	
	
	public FragmentManager fm = getFragmentManager();
    /**
     * Only slots 1 to 6 are used and index 0 stays empty, so slot numbers match the FRGM_n tags
     * and the container ids.
     */
    public MyFragment[] fr_btn = new MyFragment[7];
	/**
	 * Slots 1 to 7 hold the panel fragments tagged PNFR_n; index 0 is unused.
	 */
	MyPnlFragment[] fr_pnl = new MyPnlFragment[8];
	
	
	SharedPreferences prefs;
	/**
	 * Extra key for the integer the start screen returns; a nonzero value means a password was
	 * accepted.
	 */
	private final static String INTENTKEY_START = "ua.od.restretail.fastfood.intentPass_info";
	private static final int SHOW_PREFS = 1;
	private static final int SHOW_START = 2;
	
	Animation anim_clk, anim_img;
	Button btn_Cancel;
	Button btn_Zakaz;
	Button btn_Find;
	FrameLayout frameKey1, frameKey2, frameKey3, frameKey4, frameKey5, frameKey6;
	TableRow layoutKeys;
	LinearLayout layoutPanel;
	LinearLayout layoutTop;

	private int count;
    /**
     * Parallel search results from the find broadcast: at index i, the id copied into findCod, the
     * display name, and the panel and level to open.
     */
    private ArrayList<Integer> findId;
    private ArrayList<String> findName;
	private ArrayList<Integer> findPnl;
	private ArrayList<Integer> findLvl;
	
	/**
	 * Slot to open once order quantities next arrive, set by choosing a search result; 0 means
	 * nothing is pending.
	 */
	private int findCod = 0;

	private BroadcastReceiver panelBroadcastReceiver, menuBroadcastReceiver, zakazBroadcastReceiver, findBroadcastReceiver,imageBroadcastReceiver;

	ViewGroup.LayoutParams parPanel, parTop, parKey, parCancel;

    float fontBtn, fontTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        anim_clk = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        anim_img = AnimationUtils.loadAnimation(this, R.anim.anim_start);

		loader = (ProgressBar) findViewById(R.id.progressBar_menu);
		txtSumma = (TextView) findViewById(R.id.lbl_main_Summa);
		btn_Cancel = (Button) findViewById(R.id.btn_cancel);
        btn_Cancel.setOnClickListener(this);

		btn_Zakaz = (Button) findViewById(R.id.btn_zakaz);
        btn_Zakaz.setOnClickListener(this);
		
		btn_Find = (Button) findViewById(R.id.btn_find);
        btn_Find.setOnClickListener(this);

		layoutPanel = (LinearLayout) findViewById(R.id.linearPanel);
		layoutTop = (LinearLayout) findViewById(R.id.linearTop);
		layoutKeys = (TableRow) findViewById(R.id.tableRow1);
		frameKey1 = (FrameLayout) findViewById(R.id.container1);
		frameKey2 = (FrameLayout) findViewById(R.id.container2);
		frameKey3 = (FrameLayout) findViewById(R.id.container3);
		frameKey4 = (FrameLayout) findViewById(R.id.container4);
		frameKey5 = (FrameLayout) findViewById(R.id.container5);
		frameKey6 = (FrameLayout) findViewById(R.id.container6);

        // Text grows only when the screen is taller than MyAppl.height times the density; for
        // example, scaleFont 3 gives a scale of 1.3, so a 20 px button text becomes 26 px.
        if (MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity) {
            float scale = MyAppl.scaleFont / 10f + 1;
            fontBtn = btn_Cancel.getTextSize() * scale;
            fontTxt = txtSumma.getTextSize() * scale;
            // COMPLEX_UNIT_PX keeps the value in pixels, because getTextSize already returns
            // pixels and the default sp unit would scale it a second time.
            btn_Cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
            btn_Zakaz.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
            btn_Find.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
            txtSumma.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontTxt);
        }

		Context context = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads server and display settings into MyAppl before the first service request below.
        updateUIFromPreferences();
		
		panelBroadcastReceiver = new PanelBroadcastReceiver();
        menuBroadcastReceiver = new MenuBroadcastReceiver();
        zakazBroadcastReceiver = new ZakazBroadcastReceiver();
        findBroadcastReceiver = new FindBroadcastReceiver();
        imageBroadcastReceiver = new ImageBroadcastReceiver();

        // Each response action gets its own receiver, and all five are unregistered in onDestroy,
        // so any receiver added here needs a matching line there.
        IntentFilter intentFilterPanel = new IntentFilter("ua.od.restretail.fastfood.intentservice.Panel.RESPONSE");
        intentFilterPanel.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(panelBroadcastReceiver, intentFilterPanel);

        IntentFilter intentFilterMenu = new IntentFilter("ua.od.restretail.fastfood.intentservice.Menu.RESPONSE");
        intentFilterMenu.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(menuBroadcastReceiver, intentFilterMenu);

		IntentFilter intentFilterZakaz = new IntentFilter("ua.od.restretail.fastfood.intentKey_zakaz_update");
        intentFilterZakaz.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(zakazBroadcastReceiver, intentFilterZakaz);

		IntentFilter intentFilterFind = new IntentFilter("ua.od.restretail.fastfood.intentservice.Find.RESPONSE");
        intentFilterFind.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(findBroadcastReceiver, intentFilterFind);
        
        IntentFilter intentFilterImage = new IntentFilter("ua.od.restretail.fastfood.intentImgservice.Image.RESPONSE");
        intentFilterImage.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(imageBroadcastReceiver, intentFilterImage);
        
		
		FragmentTransaction ft = fm.beginTransaction();
		int i;
        // New instances are created every time, but later code always looks fragments up by tag,
        // so it works with whichever instance the manager holds.
        for (i=1;i<=6;i++) { fr_btn[i] = new MyFragment(); }
		for (i=1;i<=7;i++) { fr_pnl[i] = new MyPnlFragment(); }
	
		// A fresh start adds the fragments. After recreation the manager has restored fragments
		// into the containers, so replace swaps in the new ones under the same tags instead of
		// stacking duplicates.
		if (savedInstanceState == null){ 
			ft.add(R.id.container1, fr_btn[1], "FRGM_1");
			ft.add(R.id.container2, fr_btn[2], "FRGM_2");
			ft.add(R.id.container3, fr_btn[3], "FRGM_3");
			ft.add(R.id.container4, fr_btn[4], "FRGM_4");
			ft.add(R.id.container5, fr_btn[5], "FRGM_5");
			ft.add(R.id.container6, fr_btn[6], "FRGM_6");
			ft.add(R.id.panel_1, fr_pnl[1], "PNFR_1"); 
			ft.add(R.id.panel_2, fr_pnl[2], "PNFR_2");
			ft.add(R.id.panel_3, fr_pnl[3], "PNFR_3");
			ft.add(R.id.panel_4, fr_pnl[4], "PNFR_4");
			ft.add(R.id.panel_5, fr_pnl[5], "PNFR_5");
			ft.add(R.id.panel_6, fr_pnl[6], "PNFR_6");
			ft.add(R.id.panel_7, fr_pnl[7], "PNFR_7");
			ft.commit();
		} else {
			ft.replace(R.id.container1, fr_btn[1], "FRGM_1");
			ft.replace(R.id.container2, fr_btn[2], "FRGM_2");
			ft.replace(R.id.container3, fr_btn[3], "FRGM_3");
			ft.replace(R.id.container4, fr_btn[4], "FRGM_4");
			ft.replace(R.id.container5, fr_btn[5], "FRGM_5");
			ft.replace(R.id.container6, fr_btn[6], "FRGM_6");
			ft.replace(R.id.panel_1, fr_pnl[1], "PNFR_1"); 
			ft.replace(R.id.panel_2, fr_pnl[2], "PNFR_2");
			ft.replace(R.id.panel_3, fr_pnl[3], "PNFR_3");
			ft.replace(R.id.panel_4, fr_pnl[4], "PNFR_4");
			ft.replace(R.id.panel_5, fr_pnl[5], "PNFR_5");
			ft.replace(R.id.panel_6, fr_pnl[6], "PNFR_6");
			ft.replace(R.id.panel_7, fr_pnl[7], "PNFR_7");
			ft.commit();
		}

		// The first request fetches panel names; its broadcast triggers InitializePanel and the
		// menu request, so the screen fills step by step from this call.
		String phpPanel = "/panelf.php";
		startService(new Intent(this, MyIntentService.class).putExtra("type", 2).putExtra("command", phpPanel));
        loader.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here; for the start screen, a nonzero
        // pass value sets MyAppl.person to 1.
        if (requestCode != SHOW_START) return;
        if (requestCode == SHOW_PREFS) {
            updateUIFromPreferences();
        } else if(resultCode == RESULT_OK) {
            Integer passInfo = data.getIntExtra(INTENTKEY_START, 0);
            if(passInfo != 0){
                MyAppl.person = 1;
            } else {
                MainActivity.this.finish();      //выходим, если не ввели пароль
            }
        }
	}

    /**
     * Copies preferences into MyAppl fields, using string resources as defaults. Numeric settings
     * are stored as strings and parsed with Integer.parseInt, so a non-numeric stored value throws
     * NumberFormatException. level_list becomes true only when its text is "true", ignoring case.
     */
    private void updateUIFromPreferences() {
        MyAppl.ipAddress = prefs.getString("ipAdr", getString(R.string.ipAdr_default));
        MyAppl.phpDataBase = prefs.getString("phpBase", getString(R.string.phpBase_default));
        MyAppl.terminal = Integer.parseInt(prefs.getString("terminal", getString(R.string.terminal_default)));
        MyAppl.ringtone = Uri.parse(prefs.getString("notifications_new_message_ringtone", getString(R.string.content_default)));
        MyAppl.allSoundOn = prefs.getBoolean("notifications_new_message", true);
        MyAppl.keySoundOn = prefs.getBoolean("keypad_message", false);
        MyAppl.scaleFont = Integer.parseInt(prefs.getString("fontActivity",getString(R.string.fontActivity_default)));
        MyAppl.scaleFontPanel = Integer.parseInt(prefs.getString("fontPanel",getString(R.string.fontPanel_default)));
        MyAppl.scaleFontFrgmt = Integer.parseInt(prefs.getString("fontFragment",getString(R.string.fontFragment_default)));
        MyAppl.paddingImg = Integer.parseInt(prefs.getString("paddingImage",getString(R.string.paddingImage_default)));
        MyAppl.threeLevelOn = Boolean.parseBoolean(prefs.getString("level_list","true"));
    }

	/**
	 * Called by a button fragment when its quantity changes; the values are wrapped in a KeyDialog
	 * and passed to the SQL service as type 0.
	 */
	@Override
    public void changeKolvo(Integer cod,String name,Integer kol,String price,String mesg,Integer kolUp) {
            KeyDialog keyDialog = new KeyDialog(cod, name, price, kol, false, mesg, kolUp);
            startService(new Intent(this, MyIntentSQLService.class).putExtra("type", 0).putExtra("dataLine", keyDialog));
            
	}

	@Override
	public void changefrgmPanel(int panel, int level) {
		InitializePanel(panel, level);
	}

	/**
	 * Records the panel and level in MyAppl, redraws the tabs, asks the server for that panel's
	 * menu, and sizes the key grid. Only the selected panel's fragment gets the requested level;
	 * every other tab is reset to level 1.
	 */
	public void InitializePanel(int panel, int level) {
		MyAppl.panel = panel;
		MyAppl.level = level;
		
		for (int i=1;i<=7;i++) { 
			// Fragments are re-read by tag because the manager may hold different instances than
			// those created in onCreate. MyAppl.panelName must already be filled by the panel
			// broadcast for the indexing below.
			fr_pnl[i] = (MyPnlFragment) fm.findFragmentByTag("PNFR_" + String.valueOf(i));
			if (panel == i)	{
			fr_pnl[i].setNominal(MyAppl.panelName[i], i, level);
			} else {
			fr_pnl[i].setNominal(MyAppl.panelName[i], i, 1);
			}
		}
		
        loader.setVisibility(View.VISIBLE);

        // For example, panel 2 and level 3 send "/menuf.php?panel=2&level=3"; the answer arrives
        // at MenuBroadcastReceiver.
        String phpMenu = "/menuf.php?panel=" + panel + "&level=" + level;
		startService(new Intent(this, MyIntentService.class).putExtra("type", 3).putExtra("command", phpMenu));

		// Sizes come from views that are already laid out, so this reads the current widths and
		// heights at call time.
		MyAppl.panelWidth = layoutPanel.getWidth();
		parCancel = btn_Cancel.getLayoutParams();
		parCancel.width = MyAppl.panelWidth;
		btn_Cancel.setLayoutParams(parCancel);
        // On tall screens the find button copies the cancel button's width; otherwise the top bar
        // is fixed at one eighth of the screen height.
        if(MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity){
		    btn_Find.setLayoutParams(parCancel);
        } else {
		    parTop = layoutTop.getLayoutParams();
		    parTop.height = MyAppl.screenHeight/8;
		    layoutTop.setLayoutParams(parTop);
        }
		
		// One shared params object gives all six containers the same size: a third of the row
		// width by half the panel height, forming a 3x2 grid. For example, a 900 px row and a 600
		// px panel give 300 by 300 px keys.
		parKey = frameKey1.getLayoutParams();
		parKey.width = layoutKeys.getWidth() / 3;
		parKey.height = layoutPanel.getHeight() / 2;
		frameKey1.setLayoutParams(parKey);
		frameKey2.setLayoutParams(parKey);
		frameKey3.setLayoutParams(parKey);
		frameKey4.setLayoutParams(parKey);
		frameKey5.setLayoutParams(parKey);
		frameKey6.setLayoutParams(parKey);
	}
	
	/**
	 * Asks the SQL service (type 3) for current order quantities; the KeyDialog carries zeros and
	 * nulls, and the type selects the action.
	 */
	public void refreshKolvo() {
			KeyDialog keyDialog = new KeyDialog(0, null, null, 0, false, null, 0);
	        startService(new Intent(this, MyIntentSQLService.class).putExtra("type", 3).putExtra("dataLine", keyDialog));
	}
	
	
	/**
	 * Handles the panel-list response. On success it stores the menu and panel names and rebuilds
	 * the panels for the current MyAppl panel and level; an error text is shown as a toast. The
	 * spinner is hidden in both cases.
	 */
	public class PanelBroadcastReceiver extends BroadcastReceiver {	
		public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            if(result == null) {   // если всё хорошо и нет ошибок
                MyAppl.menuName = intent.getStringArrayExtra("EXTRA_DATA1");
                MyAppl.panelName = intent.getStringArrayExtra("EXTRA_DATA2");
                InitializePanel(MyAppl.panel,MyAppl.level);
            } else Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			loader.setVisibility(View.INVISIBLE);
        	}
	}
	
	/**
	 * Handles the menu response for the requested panel and level, replacing the static product
	 * lists before InitializeMenu reads them.
	 */
	public class MenuBroadcastReceiver extends BroadcastReceiver {	
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("EXTRA_OUT");
			if(result == null) {   // если всё хорошо и нет ошибок
                tovarKeys = intent.getIntegerArrayListExtra("EXTRA_DATA1");
				tovarCod = intent.getIntegerArrayListExtra("EXTRA_DATA2");
				tovarName = intent.getStringArrayListExtra("EXTRA_DATA3");
				tovarPrice = intent.getStringArrayListExtra("EXTRA_DATA4");
				tovarKolUp = intent.getIntegerArrayListExtra("EXTRA_DATA5");
				InitializeMenu();
			} else Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			loader.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Applies order quantities to the six buttons. A null code list clears every button. Otherwise
	 * each button gets the sum of quantities over all rows with its code, and the message of the
	 * last such row.
	 */
	public class ZakazBroadcastReceiver extends BroadcastReceiver {	
		public void onReceive(Context context, Intent intent) {
			reqrKol = intent.getIntegerArrayListExtra("EXTRA_DATA_KOL");
			reqrCod = intent.getIntegerArrayListExtra("EXTRA_DATA_COD");
			reqrMsg = intent.getStringArrayListExtra("EXTRA_DATA_MSG");
			Integer cod;
			Integer kol = 0;
			String msg = null;
			int frId;
            if(reqrCod == null){
                for(frId=1; frId<=6; frId++) {
                    fr_btn[frId] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(frId));
                    fr_btn[frId].setKolvo(0, null);
                    // After a search pick, the matching slot is clicked and animated once
                    // quantities arrive, then findCod is reset so this happens only once.
                    if(frId == findCod){
                        fr_btn[frId].onClick(null);
                        fr_btn[frId].startAnimFrg();
                        findCod=0;
                    }
                }
                return;
            }
			// For example, rows (cod 15, kol 2, "a") and (cod 15, kol 1, "b") give the button
			// showing code 15 a quantity of 3 and the message "b".
			int count = reqrCod.size();
			for(frId=1; frId<=6; frId++) {
				fr_btn[frId] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(frId));
				cod = fr_btn[frId].getCod();
				for(int i=0; i<count; i++){
					if (reqrCod.get(i).equals(cod))
					{
						kol = kol + reqrKol.get(i);
						msg = reqrMsg.get(i);
						}
				 }
				fr_btn[frId].setKolvo(kol, msg);
				// Reset for each button so totals do not carry over to the next slot.
				kol = 0;
				msg = null;
                if(frId == findCod){
                    fr_btn[frId].onClick(null);
                    fr_btn[frId].startAnimFrg();
                    findCod=0;
                }
            }
		}
	}
	
	/**
	 * Handles search results: it stores the four parallel lists, then shows a picker titled with
	 * the searched text, or a "not found" toast when the text extra is null.
	 */
	public class FindBroadcastReceiver extends BroadcastReceiver {	
		public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            if(result == null) {   // если всё хорошо и нет ошибок
                findId = intent.getIntegerArrayListExtra("EXTRA_DATA1");
                findName = intent.getStringArrayListExtra("EXTRA_DATA2");
                findPnl = intent.getIntegerArrayListExtra("EXTRA_DATA3");
                findLvl = intent.getIntegerArrayListExtra("EXTRA_DATA4");
                String text = intent.getStringExtra("EXTRA_DATA5");
                if(text == null) Toast.makeText(context, getString(R.string.find_is_null), Toast.LENGTH_LONG).show();
                else displayFindListDialog(text);
            } else Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			loader.setVisibility(View.INVISIBLE);
        	}
	}

	
	/**
	 * Plays the key sound on any click, then acts on the pressed button; viewing or clearing the
	 * order is refused with a toast while MyAppl.zakazEmpty is set.
	 */
	@Override
	public void onClick(View v) {
        MyAppl.playRingtone();
		if (v == btn_Zakaz) {
            btn_Zakaz.startAnimation(anim_clk);
			if (MyAppl.zakazEmpty) {
			Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
			} 
			else
			{
            Intent intentZakaz = new Intent(MainActivity.this, ZakazActivity.class);
            startActivity(intentZakaz);
			}
		} else if (v == btn_Cancel) {
            btn_Cancel.startAnimation(anim_clk);
			if (MyAppl.zakazEmpty) {
			Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
			} 
			else
			{
			deleteZakaz();
			}
		} else if (v == btn_Find) {
            btn_Find.startAnimation(anim_clk);
			displayFindByNameDialog();
		}
	}
	
	/**
	 * Clears the order through the SQL service with type 2; the empty KeyDialog names no product.
	 */
	private void deleteZakaz() {
		KeyDialog keyDialog = new KeyDialog(0, null, null, 0, false, null, 0);
        startService(new Intent(this, MyIntentSQLService.class).putExtra("type", 2).putExtra("dataLine", keyDialog));
    }

	/**
	 * Shows a one-field name search dialog; OK sends the text to findTovarByName and Cancel does
	 * nothing.
	 */
	private void displayFindByNameDialog() {
		final Timer timer = new Timer();
		final AlertDialog.Builder findbynamedialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        findbynamedialog.setTitle(this.getString(R.string.label_find_name));
        View linearlayout = getLayoutInflater().inflate(R.layout.msghand_dialog,null);
	    findbynamedialog.setView(linearlayout);
        final EditText FindByName = (EditText)linearlayout.findViewById(R.id.HandMsg_editText);

        findbynamedialog.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				try {
					findTovarByName(FindByName.getText().toString());
				} catch (UnsupportedEncodingException e) {
				    e.printStackTrace();
				}
			}
		});

		findbynamedialog.setNegativeButton(this.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dlg = findbynamedialog.create();
		dlg.show();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				dlg.dismiss();
				// The timer runs a single task, so it is cancelled after use to stop its thread.
				timer.cancel();
			}
		};
		timer.schedule(task, 15000); // автоматическое закрытие окна через 15 секунд
	}

	/**
	 * Needs at least two characters. The text is URL-encoded as UTF-8 into the find command, but
	 * in demo mode the lowercase raw text is sent instead. Service type 6 answers through
	 * FindBroadcastReceiver.
	 */
	public void findTovarByName(String text) throws UnsupportedEncodingException {
		if (text.length() < 2){
            Toast.makeText(this, getString(R.string.enter_two_simbol), Toast.LENGTH_SHORT).show();
            } else {
                String phpFind = "/mfind.php?find=" + URLEncoder.encode(text, "utf-8");
				if(MyAppl.demo) {phpFind = text.toLowerCase();};
				startService(new Intent(this, MyIntentService.class).putExtra("type", 6).putExtra("command", phpFind));
                loader.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * Unregisters the five receivers registered in onCreate so none stays bound to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
        unregisterReceiver(panelBroadcastReceiver);
        unregisterReceiver(menuBroadcastReceiver);
        unregisterReceiver(zakazBroadcastReceiver);
        unregisterReceiver(findBroadcastReceiver);
        unregisterReceiver(imageBroadcastReceiver);
	}

	/**
	 * Picking a result stores its id for the next order update and opens that result's panel and
	 * level, which reloads the menu and then the quantities.
	 */
	private android.content.DialogInterface.OnClickListener findListClickListener = new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			findCod = findId.get(which);
			InitializePanel(findPnl.get(which),findLvl.get(which));
        }
	};

	private void displayFindListDialog(String text) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.label_find_name)+": '"+ text +"'");
		// Items come straight from findName, so the index passed to the listener lines up with the
		// other find lists.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, findName);
		dialog.setAdapter(adapter, findListClickListener);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * Clears all six buttons and images, then places each product on its slot, clears
	 * MyAppl.blokPanel and requests quantities. The slot is the product key minus panel*100 and
	 * (level-1)*30; for example, key 234 on panel 2, level 2 gives 234-200-30 = 4. Keys must map
	 * into 1..6, the only tagged slots.
	 */
	public void InitializeMenu() {
		int i, num;
        for (i=1;i<=6;i++){
			fr_btn[i] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(i));
			fr_btn[i].setNull();
			setImageKey(0, i);
		};
		for (i=0;i<tovarKeys.size();i++){
			num = tovarKeys.get(i)-MyAppl.panel*100-(MyAppl.level-1)*30;
			fr_btn[num] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(num));
            fr_btn[num].setNominal(tovarName.get(i), tovarPrice.get(i), tovarCod.get(i),tovarKolUp.get(i),num);
			setImageKey(tovarCod.get(i), num);
		};
		MyAppl.blokPanel=false;
		refreshKolvo();
		}

    /**
     * Shows the picture for product cod on slot num. Code 0 shows the empty drawable. Otherwise
     * the method uses a cached "<cod>.jpg" in app storage, or an asset of that name in demo mode.
     * A missing or empty file starts a download, and the image receiver calls back here when it
     * finishes.
     */
    public void setImageKey(Integer cod,int num){
        MyFragment frg = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(num));
        ImageView imgKey = (ImageView) frg.getView().findViewById(R.id.imageViewKey);
        String fName = cod + ".jpg";
        if(cod == 0){
            imgKey.setImageResource(R.drawable.empty);
        } else {
            if(!MyAppl.demo){
                File fileJpg = new File(getFilesDir(),fName);
                // File.length returns 0 for a file that does not exist, so one check covers both
                // missing and empty files.
                if(fileJpg.length() > 0){
                    try {
                        loadImageFromDevice(fileJpg,imgKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    downloadToFileImage(String.valueOf(cod),num);
                }
            } else {
                try {
                    InputStream ims = getAssets().open(fName);
                    Drawable d = Drawable.createFromStream(ims, null);
                    ims.close();
                    imgKey.setImageDrawable(d);
             } catch (IOException ignored) {
                    // A missing asset makes the method return early, which skips the animation.
                    return;
                }
            }
            imgKey.startAnimation(anim_img);
        }
    }

    private void loadImageFromDevice(File file,ImageView img) throws MalformedURLException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        img.setImageBitmap(bitmap);
    }

    /**
     * Asks the image service (type 1) to fetch the picture for codStr; num is passed along so the
     * reply can be matched to its slot.
     */
    private void downloadToFileImage(String codStr, int num)
    {
        startService(new Intent(this, MyIntentImgService.class).putExtra("type", 1).putExtra("cod", codStr).putExtra("id", num));
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a finished image download. After the check below, setImageKey finds the file on disk
     * and shows it. imgNum defaults to 1 when the extra is absent.
     */
    public class ImageBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            if(result == null) {   // если всё хорошо и нет ошибок
                String imgCod = intent.getStringExtra("EXTRA_DATA1");
                Integer imgNum = intent.getIntExtra("EXTRA_DATA2",1);
                // пока картинка грузилась, на кнопке мог оказаться другой товар
                if (((MyFragment) fm.findFragmentByTag("FRGM_" + imgNum)).getCod().equals(Integer.valueOf(imgCod)))
                    setImageKey(Integer.valueOf(imgCod),imgNum);
            } else Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            loader.setVisibility(View.INVISIBLE);
        }
    }

}
