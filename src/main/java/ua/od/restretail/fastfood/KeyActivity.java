package ua.od.restretail.fastfood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for virtual keyboard
 */
public class KeyActivity extends Activity implements View.OnClickListener {

	/**
	 * Identifies done with keyboard
	 */
	private Button btOK;
	/**
	 * Identifies exit with keyboard
	 */
	private Button btMenu;
	
	/**
	 * Delete item of button
	 */
	private Button btDel;
	/**
	 * Intent extra key for the keyboard data
	 */
	private static final String INTENTKEY_INFO = "ua.od.restretail.fastfood.intentKey_info";
	/**
	 * Object is identified for dialog keyboard
	 */
	private TextView txtName;
	/**
	 * Price for item
	 */
	private TextView txtPrice;
	/**
	 * Picture quantity for one item
	 */
	private TextView txtKolUp;
	/**
	 * Note for item
	 */
	private TextView txtMsg;
	/**
	 * Quantity for item
	 */
	private TextView txtKol;
	/**
	 * Description ID
	 */
	private Integer cod = 0;
	
	/**
	 * Description quantity
	 */
	private Integer kolvo = 0;
	/**
	 * Description pictures quantity
	 */
	public Integer kolUp = 0;

	public String kolUpStr = null;

	/**
	 * Description item name
	 */
	private String nominal = null;
	 /**
	 * Description item price
	 */
	private String price = null;
	/**
	 * Description note
	 */
	private String mesg = null;
	/**
	 * Description format 
	 */
	private Boolean format = false;

	private Button bt0;
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;
	private Button bt5;
	private Button bt6;
	private Button bt7;
	private Button bt8;
	private Button bt9;
	private Button btC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key);

		txtName = (TextView) findViewById(R.id.lbl_Nominal);
		txtKol = (TextView) findViewById(R.id.lbl_Kolvo);
		txtPrice = (TextView) findViewById(R.id.lbl_Price);
		txtMsg = (TextView) findViewById(R.id.lbl_Msg);
		txtKolUp = (TextView) findViewById(R.id.lbl_KolUp);

		bt0 = (Button) findViewById(R.id.but_0);
		bt0.setOnClickListener(this);
		
		bt1 = (Button) findViewById(R.id.but_1);
		bt1.setOnClickListener(this);
		bt2 = (Button) findViewById(R.id.but_2);
		bt2.setOnClickListener(this);
		bt3 = (Button) findViewById(R.id.but_3);
		bt3.setOnClickListener(this);

		bt4 = (Button) findViewById(R.id.but_4);
		bt4.setOnClickListener(this);
		bt5 = (Button) findViewById(R.id.but_5);
		bt5.setOnClickListener(this);
		bt6 = (Button) findViewById(R.id.but_6);
		bt6.setOnClickListener(this);

		bt7 = (Button) findViewById(R.id.but_7);
		bt7.setOnClickListener(this);
		bt8 = (Button) findViewById(R.id.but_8);
		bt8.setOnClickListener(this);
		bt9 = (Button) findViewById(R.id.but_9);
		bt9.setOnClickListener(this);
		
		btC = (Button) findViewById(R.id.but_C);
		btC.setOnClickListener(this);
		btOK = (Button) findViewById(R.id.but_OK);
		btOK.setOnClickListener(this);
		btDel = (Button) findViewById(R.id.but_del);
		btDel.setOnClickListener(this);
		btMenu = (Button) findViewById(R.id.but_X);
		btMenu.setOnClickListener(this);

		// The caller must supply a KeyDialog under INTENTKEY_INFO; a missing extra makes info null
		// and the getters below throw.
		KeyDialog info = (KeyDialog) this.getIntent().getSerializableExtra(KeyActivity.INTENTKEY_INFO);

		cod = info.getCodDialog();
		nominal = info.getNameDialog();
		kolvo = info.getKolDialog();
		price = info.getPriceDialog();
		mesg = info.getMesgDialog();
		format = info.getFormatDialog();
		kolUp = info.getKolUpDialog();
		// kolUp is in thousandths: 2500 shows "X 2.500", 2050 "X 2.050", 3000 "X 3", 0 nothing.
		if (kolUp == 0)
			kolUpStr = null;
		else
			if (kolUp%1000 == 0)
				kolUpStr = "X " + String.valueOf(kolUp / 1000);
			else
				kolUpStr = "X " + String.valueOf(kolUp / 1000)
						+ "." + String.format("%03d", kolUp%1000);
		
		refresh();

		// Closes the keyboard after 15 seconds with no result set, so the caller receives a
		// cancel. The timer is not cancelled when the user finishes earlier.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				gotoBack();
				timer.cancel();
			}
		};
		timer.schedule(task, 15000); // 1000 - 1 sec, 1*60*1000 - 1 min

	}

	// Close the keyboard
	private void gotoBack() {
		finish();
	}

	/**
	 * kolvo is stored in thousandths. Whole mode shows 3000 as "3"; decimal mode shows 2500 as
	 * "2.50".
	 */
	private void refresh() {
		if (!format)
			txtKol.setText(String.valueOf(kolvo / 1000));
		else
			txtKol.setText(String.format("%.2f", (float) kolvo / 1000));

		txtName.setText(nominal);
		txtPrice.setText(price);
		txtMsg.setText(mesg);
		txtKolUp.setText(kolUpStr);
	}

	@Override	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // Only kolvo survives recreation; the other fields are rebuilt from the intent in onCreate.
	  kolvo = savedInstanceState.getInt("KOL", 0);
	  refresh();
	}

	@Override	
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  savedInstanceState.putInt("KOL", kolvo);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		
		// Every button press plays the click sound before acting.
		MyAppl.playRingtone();
		
		switch (v.getId()) {
		case R.id.but_del:
				// A quantity of -1 with no name, price or message marks the row with this cod for
				// deletion.
				KeyDialog keydialog = new KeyDialog(cod, null, null, -1, false, null, 0);
				Intent outBack = new Intent();
				outBack.putExtra(KeyActivity.INTENTKEY_INFO, keydialog);
				setResult(Activity.RESULT_OK, outBack);
				finish();
			break;
		case R.id.but_C:
			// Clears the quantity, returns to whole mode and drops the note, but keeps kolUp.
			kolvo = 0;
			format = false;
			mesg=null;
			break;
		case R.id.but_X:
			finish();
			break;
		case R.id.but_OK:
				// With kolUp set, the typed quantity is scaled by kolUp/1000: kolvo 2000 and kolUp
				// 500 give 1000. The product is taken in long, so large entries do not overflow.
				int kol = kolvo;
				if (kolUp != 0)
					kol = (int) ((long) kolvo * kolUp / 1000);

				// A whole amount such as 3000 is reported in whole mode even if it was entered in
				// decimal mode.
				if ((kolvo % 1000)==0)
					format = false;
				
				KeyDialog keydialog1 = new KeyDialog(cod, null, null, kol, format, mesg, kolUp);
				Intent answerIntent = new Intent();
				answerIntent.putExtra(KeyActivity.INTENTKEY_INFO, keydialog1);
				setResult(Activity.RESULT_OK, answerIntent);
				finish();
			break;
		case R.id.but_0:
			kolvo = result(kolvo, 0);
			break;
		case R.id.but_1:
			kolvo = result(kolvo, 1);
			break;
		case R.id.but_2:
			kolvo = result(kolvo, 2);
			break;
		case R.id.but_3:
			kolvo = result(kolvo, 3);
			break;
		case R.id.but_4:
			kolvo = result(kolvo, 4);
			break;
		case R.id.but_5:
			kolvo = result(kolvo, 5);
			break;
		case R.id.but_6:
			kolvo = result(kolvo, 6);
			break;
		case R.id.but_7:
			kolvo = result(kolvo, 7);
			break;
		case R.id.but_8:
			kolvo = result(kolvo, 8);
			break;
		case R.id.but_9:
			kolvo = result(kolvo, 9);
			break;
		}

		refresh();
	}

	/**
	 * Appends a digit in whole mode: 3000 with digit 4 gives (30 + 4) * 1000 = 34000, because
	 * kol/100 is 30, the whole part shifted one place. In decimal mode the digit adds
	 * newCfr thousandths times 1000: 2500 with 3 gives 5500.
	 */
	private Integer result(Integer kol, Integer newCfr) {
		if (!format)
			return (kol / 100 + newCfr) * 1000;
		else
			return kol + newCfr * 1000;
	}

}
