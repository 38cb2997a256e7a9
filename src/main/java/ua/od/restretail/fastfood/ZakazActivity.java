package ua.od.restretail.fastfood;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Order screen: lists the current order from MyContentProvider, edits lines through KeyActivity
 * and MyIntentSQLService, and sends the order through MyIntentSendService.
 */
public class ZakazActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	Button butClear, butSend, butMenu;// butClear- для очистки , butSend - отравки заказа.
	ListView listView;
	static TextView lblSum;
	private SimpleCursorAdapter adapter;
	public static final String INTENTKEY_INFO = "ua.od.restretail.fastfood.intentKey_info";
	public static ProgressBar loader;
	Animation anim_clk;
	TextView txtZak;
	private static final int SHOW_KEYACTIV = 3;
	LinearLayout layoutBottom;
	ViewGroup.LayoutParams parCancel, parTop, parBottom;
	float fontBtn, fontTxt, fontHead;
	private Cursor cursor; // Результат запроса к Content Provider
	private BroadcastReceiver zakazBroadcastReceiver, sendBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zakaz);
		anim_clk = AnimationUtils.loadAnimation(this,R.anim.anim_scale);
		listView = (ListView) findViewById(R.id.my_list_view);
		listView.setOnItemClickListener(this);
		loader = (ProgressBar) findViewById(R.id.progressBar_zakaz);
		// настраиваем обработчики
		butClear = (Button) findViewById(R.id.butCLR);
		butSend = (Button) findViewById(R.id.butSEND);
		butMenu = (Button) findViewById(R.id.butMENU);
		butClear.setOnClickListener(this);
		butSend.setOnClickListener(this);
		butMenu.setOnClickListener(this);

		txtZak = (TextView) findViewById(R.id.txt_zakaz);
		lblSum = (TextView) findViewById(R.id.summaZakaz);
		layoutBottom = (LinearLayout) findViewById(R.id.linearBottom); 

		// Larger fonts are used only on panels taller than 480 dp, which is pixels divided by
		// density.
		if(MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity){ // панель имеет большую высоту
			// высчитываем h шрифтов кнопок
			float scaleFont = MyAppl.scaleFont/10f+1;
			// getTextSize returns pixels, so the sizes are set back in pixels.
			fontBtn = butClear.getTextSize()*scaleFont;
			fontTxt = lblSum.getTextSize()*scaleFont;
			fontHead = txtZak.getTextSize()*scaleFont;
			// устанавливаем новые шрифты в элементы интерфейса
			butClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
			butSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
			butMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
			lblSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontTxt);
			txtZak.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHead);
		}
		txtZak.setText(getString(R.string.New));
		//подготовка адаптера
		adapter = new SimpleCursorAdapter(this, R.layout.list_item_menu, null, new String[]{"cod", "name", "price", "kol", "msg"}, new int[]{R.id.textCod, R.id.textName, R.id.textPrs, R.id.textKol, R.id.textMsg}, 0);
		listView.setAdapter(adapter);
		//создаем фильтры для BroadcastReceiver
		zakazBroadcastReceiver = new ZakazBroadcastReceiver();
		sendBroadcastReceiver = new SendBroadcastReceiver();
		IntentFilter intentFilterZakaz = new IntentFilter("ua.od.restretail.fastfood.intentKey_zakaz_update");
		// добавляем действие - категорию
		intentFilterZakaz.addCategory(Intent.CATEGORY_DEFAULT);
		// регистрируем (включаем) BroadcastReceiver
		registerAppReceiver(zakazBroadcastReceiver, intentFilterZakaz);

		IntentFilter intentFilterSend = new IntentFilter("ua.od.restretail.fastfood.intentservice.ZakazSend.RESPONSE");
		intentFilterSend.addCategory(Intent.CATEGORY_DEFAULT);
		registerAppReceiver(sendBroadcastReceiver, intentFilterSend);
		// получаем параметры Layout для кнопки очистки
		parCancel = butClear.getLayoutParams();
		// заносим новую ширину кнопок
		parCancel.width = MyAppl.panelWidth;
		butClear.setLayoutParams(parCancel);
		if(MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity){ // панель имеет большую высоту
			// The same params object as butClear, so both buttons share one width; changing
			// parCancel later changes both.
			butMenu.setLayoutParams(parCancel);
		} else { 
			parBottom = layoutBottom.getLayoutParams();
			// On short screens the top label and bottom bar each take one eighth of the height,
			// for example 100 px of 800.
			parBottom.height = MyAppl.screenHeight/8;
			layoutBottom.setLayoutParams(parBottom);
			parTop = txtZak.getLayoutParams();
			parTop.height = MyAppl.screenHeight/8;
			txtZak.setLayoutParams(parTop);
		}
		// получаем данные
		refresh();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private Cursor getRow(long rowId) {
		ContentResolver cr = this.getContentResolver();
		String[] result_columns = new String[] { "cod", "name", "kol", "intkol", "price", "msg", "kolup" };
		// Looks up a single row by _id, which is the id the list adapter passes to onItemClick.
		Uri rowAddress = ContentUris.withAppendedId(MyContentProvider.CONTENT_URI, rowId);// Указываем к какой записи будем обращаться
		String where = null;
		String[] whereArgs = null;
		String order = null;
		return cr.query(rowAddress, result_columns, where,whereArgs, order);
	}

	/**
	 * Обработка результата диалога ввода количества - передаем строку заказа в SQL-сервис
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {//нажата кнопка OK
			// data is only used after RESULT_OK, when KeyActivity must have put a KeyDialog under
			// INTENTKEY_INFO.
			KeyDialog keyDialog = (KeyDialog) data.getSerializableExtra(INTENTKEY_INFO);
			Intent startIntentSQLService = new Intent(this, MyIntentSQLService.class).putExtra("type", 1);
			startIntentSQLService.putExtra("dataLine", keyDialog);
			startService(startIntentSQLService);
		}
	}

	/**
	 * Обработчик OnItemClick производит действия на нажатие в каком-то элементе списка
	 * @param id - идентификатор позиции
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		MyAppl.playRingtone();
		Cursor cursor = getRow(id);
		int COD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("cod");
		int NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("name");
		int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price");
		int MSG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("msg");
		int KOLUP_COLUMN_INDEX = cursor.getColumnIndexOrThrow("kolup");
		int count = cursor.getCount();
		if (count!=0) {//если блюдо найдено то
			cursor.moveToFirst();
			Integer cod = cursor.getInt(COD_COLUMN_INDEX);
			String name = cursor.getString(NAME_COLUMN_INDEX);
			String price = cursor.getString(PRICE_COLUMN_INDEX);
			String mesg = cursor.getString(MSG_COLUMN_INDEX);
			Integer kolUp = cursor.getInt(KOLUP_COLUMN_INDEX);
			// The quantity is in thousandths: 1000 = 1, 500 = 0.5. It starts at 0 here so
			// KeyActivity begins empty.
			KeyDialog keyDialog = new KeyDialog(cod, name, price, 0, false, mesg, kolUp);// 1000=1  500=0.5 1200=1.2 100=0.1 и т.д.
			// создаем Intent для вызова соответствующей Activity
			Intent intentKey = new Intent(this, KeyActivity.class);
			intentKey.putExtra(INTENTKEY_INFO, keyDialog);
			// стартуем Activity
			startActivityForResult(intentKey, SHOW_KEYACTIV);
		}
		cursor.close();
	}

	@Override
	public void onClick(View v) {
		MyAppl.playRingtone();
		if (v == butSend)  {
			butSend.startAnimation(anim_clk);
			// Uses the field cursor set by refresh(); an empty order shows a toast and closes the
			// screen instead of sending.
			if(cursor.getCount()==0){
				Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
				finish();
			}else{
				sendZakaz();
			}
		} else if (v==butClear){
			butClear.startAnimation(anim_clk);
			if(cursor.getCount()==0){
				Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
				finish();
			}else{
				deleteZakaz();
				gotoMenu();
			}
		} else if (v==butMenu){
			butMenu.startAnimation(anim_clk);
			gotoMenu();
		}
	}
	/*
	 * Функция формирования заказа и его отправки на сервер.
	 */
	private void sendZakaz() {
		if (MyAppl.allSoundOn) {// если включены звуки
			// getRingtone may return null for an unusable URI, and r.play() would then throw.
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), MyAppl.ringtone);// получаем на всякий случай ringtone
			r.play();
		}
		if(MyAppl.demo){
			// Demo mode sends nothing; it shows the success dialog right away, which then clears
			// the order.
			displayOkDialog(null);
			Toast.makeText(this, getString(R.string.label_demo_start), Toast.LENGTH_SHORT).show();
		} else {
			// формируем Intent для Service
			Intent intentSendService = new Intent(getApplicationContext(), MyIntentSendService.class);
			// добавляем в Intent доп. параметры - тип операции и номер терминала
			intentSendService.putExtra("type", 0);
			intentSendService.putExtra("ter", MyAppl.terminal);
			// стартуем Service
			startService(intentSendService);
			loader.setVisibility(ProgressBar.VISIBLE);
		}
	}
	/**
	 * Переходим в меню.
	*/
	private void gotoMenu(){
		finish();
	}
	/**
	 * Функция создания запроса для очистки всего меню - очищаем базу данных.
	 */
	private void deleteZakaz(){
		// Type 2 clears the whole order, so the KeyDialog is only an empty payload.
		KeyDialog keyDialog = new KeyDialog(0, null, null, 0, false, null, 0);
		Intent startIntentSQLService = new Intent(this, MyIntentSQLService.class).putExtra("type", 2);
		startIntentSQLService.putExtra("dataLine", keyDialog);
		startService(startIntentSQLService);
		// Closes the screen itself, so callers that also call finish() or gotoMenu() repeat a call
		// that does nothing more.
		finish();
	}
	/**
	 * Функция пересчета суммы, в конце вешает её на label.
	 * @param cursor курсор с позициями заказа
	 */
	public static void pereshetSum(Cursor cursor) {
		float prise, sumfl = 0;
		String sum;
		Integer kol;
		int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price");
		int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
		int count = cursor.getCount();
		if (count==0) {
			sum = "0.00";
		} else {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				prise = cursor.getFloat(PRICE_COLUMN_INDEX);
				kol = cursor.getInt(KOL_COLUMN_INDEX);
				// intkol is in thousandths, so price 12.50 with intkol 1500 adds 18.75.
				sumfl += kol*prise/1000;
				cursor.moveToNext();
			}
			// Uses the default locale, so the decimal separator may be a comma.
			sum = String.format("%.2f", sumfl);
		}
		lblSum.setText(sum);
	}
	/**
	 * onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(zakazBroadcastReceiver);// выключаем BroadcastReceiver
		unregisterReceiver(sendBroadcastReceiver);// выключаем BroadcastReceiver
		// Unhooks the adapter before the cursor is closed so the list does not read a closed
		// cursor.
		adapter.swapCursor(null);
		cursor.close();
	}
	/**
	 * Функция загрузки данных из базы в курсор
	 */
	public void refresh() {
		String[] projection = new String[] { "_id", "cod", "name", "kol", "intkol", "price", "msg", "kolup" };
		String where = null;
		String[] whereArgs = null;
		String sortOrder = null;
		ContentResolver cr = this.getContentResolver();
		// Each call replaces the field; changeCursor closes the cursor it replaces.
		cursor = cr.query(MyContentProvider.CONTENT_URI, projection, where, whereArgs, sortOrder);
		pereshetSum(cursor);
		adapter.changeCursor(cursor);
	}
	/**
	 * Вывод диалога об успешной отправке заказа.
	 * @param warning предупреждение или null
	 */
	private void displayOkDialog(String warning) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Устанавливаем заголовок
		dialog.setTitle(getString(R.string.label_resp_Yes));
		//Устанавливаем кнопку закрывания диалогового окна.
		if(warning == null){
			final Timer timer = new Timer();
			dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					timer.cancel(); // OK сам очищает заказ - таймер не нужен
					deleteZakaz();
					finishActivity();
				}
			});
			dialog.setCancelable(true);
			final AlertDialog dlg = dialog.create();
			dlg.show();
			// If OK is not pressed, the order is cleared and the screen closed after 5 s. This
			// runs on the Timer thread; pressing OK first cancels it.
			timer.schedule(new TimerTask() {
				public void run() {
					dlg.dismiss(); // закрываем диалог
					timer.cancel(); // останавливаем поток таймера
					deleteZakaz();
					finishActivity();
				}
			}, 5000); // через 5 секунд
		} else {
			dialog.setMessage(warning);
			dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteZakaz();
				}
			});
			// When some lines were not sent the dialog cannot be dismissed, so the order is
			// cleared only after the warning is acknowledged.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	/**
	 * Закрывает активити.
	 */
	private void finishActivity() {
		finish();
	}
	/**
	 * Вывод диалога об ошибке при отправке запроса.
	 * @param result причина ошибки
	 */
	private void displayErrorDialog(String result) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		// Устанавливаем заголовок
		dialog.setTitle(getString(R.string.label_resp_No));
		// Устанавливаем сообщение
		dialog.setMessage(result);
		//Устанавливаем кнопку закрывания диалогового окна.
		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	//Broadcast receiver для SendService. Обрабатываем ответ сервера
	public class SendBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("EXTRA_SEND_OUT");
			int rowOut = intent.getIntExtra("EXTRA_SEND_ROWOUT", 0);
			int rowSend = intent.getIntExtra("EXTRA_SEND_ROWSEND", 0);
			if (result == null) {
				String warning = null;
				// When the counts differ, the success dialog shows a warning instead of closing by
				// itself.
				if(rowOut!=rowSend) {
					warning = getString(R.string.label_warning);
				} 
				displayOkDialog(warning);
			} else {
				displayErrorDialog(result);
			}
			loader.setVisibility(ProgressBar.INVISIBLE);
		}
	}
	//BroadcastReceiver для ZakazActivity. Обновляем список, если данные поменялись
	public class ZakazBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	}
}
