/*
 * Shows the start screen and decides whether the app goes straight to MainActivity or offers
 * entry, demo mode or settings. When MyAppl.person is 0, it loads saved preferences into MyAppl
 * statics and checks for Wi-Fi. If a server address is set, it asks MyIntentService to fetch
 * "/pers.php". The reply arrives through StartBroadcastReceiver, which stores staff lists, turns
 * off demo mode and re-enables OK. The receiver is registered in onCreate and unregistered in
 * onDestroy, and returning from settings reloads preferences and repeats the fetch when Wi-Fi was
 * found.
 */
package ua.od.restretail.fastfood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StartActivity extends Activity implements View.OnClickListener, View.OnLongClickListener{

	private static final int SHOW_PREFS = 1;//Константа - идентификатор вызова
	private static final String INTENTKEY_START = "ua.od.restretail.fastfood.intentPass_info";
	private static final String INTENTKEY_START_NAME = "ua.od.restretail.fastfood.intentName_info";
	private static final String fNameAssets = "RestoMarket.jpg";
	/**
	 * Static, so it points at the progress bar of the most recently created StartActivity.
	 */
	public static ProgressBar loader;
	Button btnOk,btnCancel,btnSett;
	TextView lblStart;
	ImageView imgRRC;
	Animation anim;
	/**
	 * Only read in onClick, where a non-zero value keeps the OK button in working mode from doing
	 * anything.
	 */
	private Integer ofc = 0;
	private boolean isWiFi;
	private ArrayList<Integer> persCod;
	private ArrayList<String> persName, persPass;
	/**
	 * Starts true and becomes false only after a successful server reply. It chooses OK's label
	 * and whether OK starts demo mode or working mode.
	 */
	private boolean regimDemo = true;
	private BroadcastReceiver startBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		btnOk = (Button) findViewById(R.id.btn_OK_st);
		btnCancel = (Button) findViewById(R.id.btn_Cancel_st);
		btnSett = (Button) findViewById(R.id.btn_Sett_st);
		lblStart=(TextView) findViewById(R.id.lblStart_st);
		imgRRC=(ImageView) findViewById(R.id.imageView_st);
		loader = (ProgressBar) findViewById(R.id.progressBar_start);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSett.setOnClickListener(this);
		btnSett.setOnLongClickListener(this);
		anim = AnimationUtils.loadAnimation(this,R.anim.anim_start);
		// загружаем картинку из asset
		loadImageFromAsset(fNameAssets, imgRRC);
		imgRRC.startAnimation(anim);
		// The receiver is registered before any service is started, so the reply to the
		// "/pers.php" request cannot arrive unheard.
		startBroadcastReceiver = new StartBroadcastReceiver();
		// создаем фильтр для BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter("ua.od.restretail.fastfood.intentservice.StartActivity.RESPONSE");
		// добавляем действие - категорию
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// регистрируем (включаем) BroadcastReceiver
		registerAppReceiver(startBroadcastReceiver, intentFilter);
		// A non-zero person means a user was already chosen, so the activity forwards to
		// MainActivity and finishes, leaving nothing to return to with Back.
		if (MyAppl.person==0) {//если не определен пользователь
			// Must run before the address check below, because it is what fills MyAppl.ipAddress.
			getPreferences();
			if (regimDemo) btnOk.setText(getString(R.string.demo));
			else btnOk.setText(getString(R.string.Enter));
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
			if (activeInfo == null) isWiFi = false;
			else if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) isWiFi = true;
			else isWiFi = false;
			// When the saved address equals this literal, no request is sent, OK stays enabled and
			// the first-start message asks for setup.
			if (!MyAppl.ipAddress.equals("192.168.0.0")) {
				// OK stays disabled until StartBroadcastReceiver re-enables it on success or
				// error. Without Wi-Fi no request is sent, so it stays disabled here.
				btnOk.setEnabled(false);
				if (!isWiFi) {
					Toast.makeText(this, this.getString(R.string.label_noWiFi_start), Toast.LENGTH_LONG).show();
					lblStart.setText(this.getString(R.string.label_noWiFi_start));
				} else {
					lblStart.setText(this.getString(R.string.msg_try_connect));
					loader.setVisibility(ProgressBar.VISIBLE);
					String phpPers = "/pers.php";
					// Type 1 with the "/pers.php" command. The answer comes back as a broadcast
					// with the RESPONSE action filtered above.
					Intent startIntent=new Intent(this, MyIntentService.class).putExtra("type", 1).putExtra("command", phpPers);
					startService(startIntent);
				}
			} else {
				lblStart.setText(this.getString(R.string.msg_start_first));
			}
		} else {//если определен пользователь, то продолжаем работу
			Intent startIntent = new Intent(this, MainActivity.class);
			startActivity(startIntent);
			finish();
		}
	}

	/**
	 * From Android 13 (TIRAMISU), a receiver registered at runtime must state whether it is
	 * exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * An IOException is swallowed, so a missing asset leaves the ImageView with whatever the
	 * layout gave it.
	 */
	private void loadImageFromAsset(String fName, ImageView img){
		try {
			InputStream ims = getAssets().open(fName);
			Drawable drw = Drawable.createFromStream(ims, null);
			ims.close();
			img.setImageDrawable(drw);
		}
		catch (IOException e) {}
	}

	@Override
	public void onClick(View v) {
		// In demo mode OK always proceeds. In working mode it proceeds only while ofc is 0, and
		// then sets person to 1 before opening MainActivity.
		if (v == btnOk)  {
			if (regimDemo) {
				//режим демо включен - запускаем тестовую версию
				startDemoRegim();
				finish();
			} else {
				//режим работы
				if (ofc == 0) {
					MyAppl.person = 1;
					Intent startIntent = new Intent(this, MainActivity.class);
					startActivity(startIntent);
					finish();
				}
			}
		} else if (v == btnSett) {
			startSettingsAktivity();
		} else if (v == btnCancel) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, which happens even on the branch that finishes
		// at once, so this call always has a registered receiver to remove.
		unregisterReceiver(startBroadcastReceiver);// выключаем BroadcastReceiver
	}

	public void startDemoRegim(){
		MyAppl.demo = true;
		MyAppl.person = 1;
		Intent startIntent = new Intent(this, MainActivity.class);
		startActivity(startIntent);
		Toast.makeText(this, getString(R.string.label_demo_start), Toast.LENGTH_SHORT).show();
	}
	/**
	 * Запускает активити предпочтений
	 */
	private void startSettingsAktivity(){
		Intent intentPrefs = new Intent(this, SettingsActivity.class);
		//с помощью обязательного такого вызова, мы указываем новому Activity,
		// что оно вызвано из нашего активити и даем ему запомнить само себя,
		// чтоб потом вернуться к нам.
		startActivityForResult(intentPrefs, SHOW_PREFS);
	}
	/**
	 * Получаем настройки
	 */
	private void getPreferences() {
		Context context = getApplicationContext();
		//Считываем настройки
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		//Получаем настройки и заносим в глобальные переменные
		MyAppl.ipAddress = prefs.getString("ipAdr", getString(R.string.ipAdr_default));
		MyAppl.phpDataBase = prefs.getString("phpBase", getString(R.string.phpBase_default));
		// The numeric settings are stored as strings. Integer.parseInt throws
		// NumberFormatException if a stored value is not a whole number.
		MyAppl.terminal = Integer.parseInt(prefs.getString("terminal", getString(R.string.terminal_default)));
		MyAppl.ringtone = Uri.parse(prefs.getString("notifications_new_message_ringtone", getString(R.string.content_default)));
		MyAppl.allSoundOn = prefs.getBoolean("notifications_new_message", true);
		MyAppl.keySoundOn = prefs.getBoolean("keypad_message", false);
		MyAppl.scaleFont = Integer.parseInt(prefs.getString("fontActivity", getString(R.string.fontActivity_default)));
		MyAppl.scaleFontPanel = Integer.parseInt(prefs.getString("fontPanel", getString(R.string.fontPanel_default)));
		MyAppl.scaleFontFrgmt = Integer.parseInt(prefs.getString("fontFragment", getString(R.string.fontFragment_default)));
		MyAppl.paddingImg = Integer.parseInt(prefs.getString("paddingImage", getString(R.string.paddingImage_default)));
		// Stored as a string. Boolean.parseBoolean gives true only for "true" in any letter case,
		// so any other value turns the three-level option off.
		MyAppl.threeLevelOn = Boolean.parseBoolean(prefs.getString("level_list", "true"));
	}

	@Override
	public boolean onLongClick(View v) {
		if(v == btnSett){
			sendKontrolToPrint();
		}
		// Returning true consumes the long press, so the settings click handler does not also run.
		return true;
	}
	/**
	 * Sends "/kontr.php" through MyIntentSendService with type 1. The toast appears at once and
	 * does not reflect the result.
	 */
	private void sendKontrolToPrint(){
		String phpPrint = "/kontr.php";
		Intent intentSendService = new Intent(getApplicationContext(), MyIntentSendService.class);
		intentSendService.putExtra("type", 1);
		intentSendService.putExtra("command", phpPrint);
		startService(intentSendService);
		Toast.makeText(this, this.getString(R.string.test_print), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHOW_PREFS) {
			getPreferences();
			// Uses the Wi-Fi state measured in onCreate, which is not checked again here.
			if (isWiFi) {
				lblStart.setText(this.getString(R.string.msg_try_connect));
				loader.setVisibility(ProgressBar.VISIBLE);
				String phpPers = "/pers.php";
				Intent startIntent=new Intent(this, MyIntentService.class).putExtra("type", 1).putExtra("command", phpPers);
				startService(startIntent);
			}
		}
	}

	public class StartBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("EXTRA_OUT");
			// A null EXTRA_OUT means success, and the extras carry the staff lists and the
			// restaurant name. Otherwise EXTRA_OUT holds error text for the label.
			if (result == null) {
				persCod = null;
				persName = null;
				persPass = null;
				persCod = intent.getIntegerArrayListExtra("EXTRA_DATA1");
				persName = intent.getStringArrayListExtra("EXTRA_DATA2");
				persPass = intent.getStringArrayListExtra("EXTRA_DATA3");
				MyAppl.restName = intent.getStringExtra("EXTRA_DATA4");
				regimDemo = false;
				btnOk.setText(getString(R.string.Enter));
				lblStart.setText(MyAppl.restName);
			} else {
				lblStart.setText(result);
			}
			loader.setVisibility(ProgressBar.INVISIBLE);
			// OK is enabled in both cases. After an error, regimDemo keeps its value, so if it is
			// still true, OK starts demo mode.
			btnOk.setEnabled(true);
		}
	}
}
