/*
 * Keeps the order table behind MyContentProvider in step with quantity changes and reports the
 * order total. Each intent carries a type and a KeyDialog under "dataLine"; its values are copied
 * into instance fields that addRecord and kontrolKOL read. Type 0 adds, 1 adds and rebroadcasts
 * the per-item quantities, 2 empties the table and rebroadcasts, and 3 only rebroadcasts. For any
 * type the total is then recomputed and posted to handlerMessage, which writes it to
 * MainActivity.txtSumma and sets MyAppl.zakazEmpty. Quantities are stored in thousandths in intkol
 * and as text in kol.
 */
package ua.od.restretail.fastfood;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MyIntentSQLService extends IntentService {

    // константы
    public static final String ACTION_Zakaz_Update = "ua.od.restretail.fastfood.intentKey_zakaz_update";
    public static final String EXTRA_REQUERY_COD = "EXTRA_DATA_COD";
    public static final String EXTRA_REQUERY_KOL = "EXTRA_DATA_KOL";
    public static final String EXTRA_REQUERY_MSG = "EXTRA_DATA_MSG";

    // объекты
    private ArrayList<Integer> reqrCod = new ArrayList<Integer>();
    private ArrayList<Integer> reqrKol = new ArrayList<Integer>();
    private ArrayList<String> reqrMsg = new ArrayList<String>();
    private Integer cod = 0;
    private String name = null;
    private Integer kol = 0;
    private String price = null;
    /**
     * rsd, ter and dop are set to 0 for every intent, and stl keeps its initial 0, so rows are
     * always written and matched with rsd 0.
     */
    private Integer rsd = 0;
    private String mesg = null;
    private Integer ofc = 0;
    private Integer stl = 0;
    private Integer ter = 0;
    private Integer dop = 0;
    private Integer kolUp = 0;

    MyContentProvider myContentProvider = new MyContentProvider();

    /**
     * Built together with the service object, so it is bound to the looper of the thread that
     * created it. onHandleIntent runs on a worker thread and posts the total here so the TextView
     * is updated on that looper. "0.00" is exactly what pereshetSumma returns for an empty table.
     */
    final Handler handlerMessage = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String sum =  (String) msg.obj;
                    MainActivity.txtSumma.setText(sum);
                    if (sum.equals("0.00")) {
                        MyAppl.zakazEmpty = true;
                    } else {
                        MyAppl.zakazEmpty = false;
                    }
                    break;
            }
        }
    };

    public MyIntentSQLService() {
        super("myDatanameSQL");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra("type", 0);
        // The KeyDialog is read for every type, so each intent must carry "dataLine", even for
        // types 2 and 3.
        KeyDialog keyDialog = (KeyDialog) intent.getSerializableExtra("dataLine");
            cod = keyDialog.getCodDialog();
            name = keyDialog.getNameDialog();
            kol = keyDialog.getKolDialog();
            price = keyDialog.getPriceDialog();
            rsd = 0;
            mesg = keyDialog.getMesgDialog();
            ofc = MyAppl.person;
            ter = 0;
            dop = 0;
            kolUp = keyDialog.getKolUpDialog();

        if (type == 0) {
            addRecord();
        } else if (type == 1) {
            addRecord();
            regueryKolMenu();
        } else if (type == 2) {
            deleteAll();
            regueryKolMenu();
        } else if (type == 3) {
            regueryKolMenu();
        }
        // The total is recomputed and sent for every type, including unknown ones.
        Message message = handlerMessage.obtainMessage(1, pereshetSumma());
        handlerMessage.sendMessage(message);
    }

    /**
     * Input in thousandths; the fraction keeps two digits: 2500 gives "2.50", 1050 gives "1.05".
     */
    private String  kolvoStrMili(Integer kol) {
        if (kol % 1000 == 0) {
            return String.valueOf(kol / 1000);
        } else {
            // The third fractional digit is dropped, not rounded: 1059 gives "1.05" and 1005 gives
            // "1.00".
            return String.valueOf(kol / 1000) + "." + String.format("%02d", (kol%1000)/10);
        }
    }

    /**
     * Returns intkol of the row for the current cod with rsd 0, or 0 when there is none; only the
     * first matching row is read.
     */
    private Integer kontrolKOL() {
        ContentResolver cr = getContentResolver();
        String[] result_columns = new String[] {"intkol"};
        String where = "cod" + "=" + cod + " AND " + "rsd" + "=" +rsd ;
        String[] whereArgs = null;
        String order = null;
        Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, result_columns, where, whereArgs, order);
        Integer kol;
        int count = cursor.getCount();
        if (count == 0) {
            kol = 0;
        } else {
            int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
            cursor.moveToFirst();
            kol =  cursor.getInt(KOL_COLUMN_INDEX);
        }
        cursor.close();// закрываем курсор
        return kol;
    }

    public void addRecord() {
        // A positive kol adds to the item: a new row when kontrolKOL finds no quantity, otherwise
        // an update that adds to the stored amount. For example, 1500 stored plus 1000 gives
        // intkol 2500 and kol "2.50".
        if (kol > 0) {
            if (kontrolKOL() == 0) {
                ContentValues newValues = new ContentValues();
                // устанавливаем количество товара
                newValues.put("cod", cod);
                newValues.put("name", name);
                newValues.put("kol", kolvoStrMili(kol));
                newValues.put("price", price);
                newValues.put("rsd", rsd);
                newValues.put("msg", mesg);
                newValues.put("ofc", ofc);
                newValues.put("stl", stl);
                newValues.put("ter", ter);
                newValues.put("dop", dop);
                newValues.put("intkol", kol);
                newValues.put("kolup", kolUp);
                // добавляем запись в БД используя класс ContentResolver
                ContentResolver cr = getContentResolver();
                cr.insert(MyContentProvider.CONTENT_URI, newValues);
            } else {
                ContentValues updatedValues = new ContentValues();
                // The text column and the integer column are both derived from the stored amount
                // plus kol, and the message is replaced by the new one.
                String kolStr = kolvoStrMili(kontrolKOL() + kol);
                Integer kolInt = kontrolKOL() + kol;
                updatedValues.put("kol", kolStr);
                updatedValues.put("intkol", kolInt);
                updatedValues.put("msg", mesg);
                String where = "cod" + "=" + cod + " AND " + "rsd" + "=" + rsd;
                String[] whereArgs = null;
                ContentResolver cr = getContentResolver();
                cr.update(MyContentProvider.CONTENT_URI, updatedValues, where, whereArgs);
            }
        } else if (kol < 0) {
            // A negative kol deletes every row with this cod, whatever its rsd.
            ContentResolver cr = getContentResolver();
            String where = "cod" + "=" + cod;
            String[] whereArgs = null;
            cr.delete(MyContentProvider.CONTENT_URI, where, whereArgs);
        } else if (kol == 0) {
            // A zero kol only replaces the message of the matching row.
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("msg", mesg);
            String where = "cod" + "=" + cod + " AND " + "rsd" + "=" + rsd;
            String[] whereArgs = null;
            ContentResolver cr = getContentResolver();
            cr.update(MyContentProvider.CONTENT_URI, updatedValues, where, whereArgs);
        }
    }

    /**
     * Removes every row, then plays the ringtone.
     */
    public void deleteAll() {
        ContentResolver cr = getContentResolver();
        cr.delete(MyContentProvider.CONTENT_URI, null, null);
        MyAppl.playRingtone();
    }

    /**
     * Adds intkol * price / 1000 over all rows in float, e.g. intkol 2500 at price 12.40 adds
     * 31.00. The result is formatted with two decimals, and an empty table returns the literal
     * "0.00".
     */
    public String pereshetSumma() {
        float sumfl = 0;
        ContentResolver cr = getContentResolver();
        String[] projection = new String[] {"intkol", "price"};
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;
        Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, projection, where, whereArgs, sortOrder);
        String sum;
        int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price");
        int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
        int count = cursor.getCount();
        if (count == 0) {
            sum = "0.00";
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                float prise = cursor.getFloat(PRICE_COLUMN_INDEX);
                Integer kol = cursor.getInt(KOL_COLUMN_INDEX);
                sumfl = sumfl + ((kol*prise)/1000);
                cursor.moveToNext();
            }
            sum = String.format("%.2f", sumfl);
        }
        // закрываем курсор
        cursor.close();
        return sum;
    }

    /**
     * Reads every row and broadcasts ACTION_Zakaz_Update with parallel lists of cod and intkol,
     * plus one empty message per row. With no rows, all three extras are null.
     */
    private void regueryKolMenu() {
        ContentResolver cr = getContentResolver();
        String[] result_columns = new String[] {"cod", "intkol",
                "rsd", "msg"};
        String where = null;
        String[] whereArgs = null;
        String order = null;
        Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, result_columns, where, whereArgs, order);
        // получим индексы столбцов (проверяем наличие всех столбцов)
        int COD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("cod");
        int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
        // rsd and msg are not read, but their presence is checked: getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is missing.
        cursor.getColumnIndexOrThrow("rsd");
        cursor.getColumnIndexOrThrow("msg");
        // получаем количество элементов в курсоре
        int count = cursor.getCount();
        // проверим курсор
        if (count == 0) { //если курсор пустой
            reqrCod = null;
            reqrKol = null;
            reqrMsg = null;
        } else {// если нет, то заполняем новые списки объектами
            reqrCod = new ArrayList<Integer>();
            reqrKol = new ArrayList<Integer>();
            reqrMsg = new ArrayList<String>();
            // перемещаем указатель на первую позицию
            cursor.moveToFirst();
            // проходим от первого до последнего элемента
            while(!cursor.isAfterLast()) {
                    reqrCod.add(cursor.getInt(COD_COLUMN_INDEX));
                    reqrKol.add(cursor.getInt(KOL_COLUMN_INDEX));
                    reqrMsg.add("");
                    // переходим на следующую позицию
                    cursor.moveToNext();
            }
        }
        // закрываем курсор
        cursor.close();

        Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_Zakaz_Update);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        // в Intent кладем данные
        intentResponse.putExtra(EXTRA_REQUERY_COD, reqrCod);
        intentResponse.putExtra(EXTRA_REQUERY_KOL, reqrKol);
        intentResponse.putExtra(EXTRA_REQUERY_MSG, reqrMsg);
        // отсылаем
        sendBroadcast(intentResponse);

    }
}
