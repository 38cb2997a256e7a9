package ua.od.restretail.fastfood;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles one queued intent at a time on a worker thread. Type 0 sends all deferred orders and
 * broadcasts the counts. Type 1 sends a command and ignores the reply body.
 */
public class MyIntentSendService extends IntentService {

    public static final String EXTRA_SEND_OUT="EXTRA_SEND_OUT";
    public static final String EXTRA_SEND_ROWOUT="EXTRA_SEND_ROWOUT";
    public static final String EXTRA_SEND_ROWSEND="EXTRA_SEND_ROWSEND";
    public static final String EXTRA_SEND_ROWREC="EXTRA_SEND_ROWREC";

    public static final String ACTION_Zakaz_MyIntentSendService="ua.od.restretail.fastfood.intentservice.ZakazSend.RESPONSE";

    private String errorText;   //строка ошибки
    private int rowOut;        //кол-во отложенных заказов в БД
    private int rowSend;       //кол-во отправленных на сервер заказов
    private int rowRecord;     //кол-во записанных в БД заказов

    public MyIntentSendService() {
        super("myDatanameSend");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //выполняется в фоновом потоке
        errorText=null;
        String todo = null;

        int type = intent.getIntExtra("type", 0);

        if (type == 0) { //0 - отправить отложенные заказы на сервер
            int ter = intent.getIntExtra("ter", 0);
            try {
                todo = getPhpSendCommand(ter);
            } catch (UnsupportedEncodingException e) {
                errorText=getString(R.string.error_create);
                e.printStackTrace();
            }
            if (todo != null)
                sendToHTTP(type, todo);

            // rowSend is set only when a RESULT tag is parsed. After a failed request it stays 0,
            // so any deferred orders turn into error_send, and this message replaces any HTTP
            // error text.
            if (rowSend != rowOut) errorText = getString(R.string.error_send);

            //broadcast с результатом отправки
            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_Zakaz_MyIntentSendService);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            intentResponse.putExtra(EXTRA_SEND_OUT, errorText); //строка ошибки
            intentResponse.putExtra(EXTRA_SEND_ROWOUT, rowOut); //кол-во отложенных заказов в БД
            intentResponse.putExtra(EXTRA_SEND_ROWSEND, rowSend); //кол-во отправленных на сервер заказов
            intentResponse.putExtra(EXTRA_SEND_ROWREC, rowRecord); //кол-во записанных в БД заказов
            sendBroadcast(intentResponse);

            // The counters are fields that live across intents, and rowSend and rowRecord are only
            // assigned when a RESULT tag arrives. Resetting them stops the next run from reporting
            // stale numbers.
            rowOut = 0; rowSend = 0; rowRecord = 0;

        } else if (type == 1) { //1 - отправить команду на сервер без разбора ответа
            String comm = intent.getStringExtra("command");
            // comm is appended right after phpDataBase with no separator, so it must carry its own
            // leading "/" and any query encoding.
            todo = "http://" + MyAppl.ipAddress + "/" + MyAppl.phpDataBase + comm;

            sendToHTTP(type, todo);
        }

    }

    /**
     * Returns null when the provider has no rows. Example: rows (12,2,0,"no onion") and
     * (7,1,1,null) with ter 5 give
     * ".../insertf.php?data=12*2*0*no+onion|7*1*1*&ofc=0&stl=5&ter=0&dop=0".
     */
    private String getPhpSendCommand (int ter) throws UnsupportedEncodingException {

        String sendCommand=null;

        //читаем из базы заказы и возвращаем строку для отправки
        StringBuilder sb = new StringBuilder();
        ContentResolver cr = getContentResolver();
        String[] result_columns = new String[] {
                "cod",
                "intkol",
                "rsd",
                "msg" };
        String where = null;
        String[] whereArgs = null;
        String order = null;

        Cursor cursor = cr.query(MyContentProvider.CONTENT_URI,
                result_columns, where, whereArgs, order);

        // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks one of these
        // columns.
        final int COD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("cod");
        final int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
        final int RSD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("rsd");
        final int MSG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("msg");

        rowOut = cursor.getCount(); // отложенные заказы -> отправляем
        if (rowOut != 0 ) {
            sb.append("http://");
            sb.append(MyAppl.ipAddress);
            sb.append("/");
            sb.append(MyAppl.phpDataBase);
            sb.append("/insertf.php?data=");

            cursor.moveToFirst();
            while ( ! cursor.isAfterLast()) {
                // Records are joined with "|" and fields with "*", so there is no separator before
                // the first record.
                if ( ! cursor.isFirst()) sb.append("|");
                sb.append(cursor.getInt(COD_COLUMN_INDEX));
                sb.append("*");
                sb.append(cursor.getInt(KOL_COLUMN_INDEX));
                sb.append("*");
                sb.append(cursor.getInt(RSD_COLUMN_INDEX));
                sb.append("*");
                String mesg = cursor.getString(MSG_COLUMN_INDEX);
                // Only the message is URL-encoded, since it is free text. A null message leaves
                // the field empty, so every record still has four fields.
                if (mesg != null) sb.append(URLEncoder.encode(mesg, "utf-8"));
                cursor.moveToNext();
            }

            sb.append("&ofc=0");
            sb.append("&stl=");
            sb.append(String.valueOf(ter));
            sb.append("&ter=0");
            sb.append("&dop=0");
            sendCommand = sb.toString();
        }
        cursor.close();

        return sendCommand;
    }

    private void sendToHTTP (int type, String todo) {

        // Clears any earlier error so that errorText reflects only this request.
        errorText=null;

        try {

            URL url = new URL(todo); //создаем запрос, в скобках говорим куда идет запрос. возвращает url подключения
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection(); //создаем подключение. открываем соединение с урл веб службы

            // getResponseCode performs the request. Any status other than 200 is reported with the
            // server address.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {//code=200 - код HTTP

                InputStream inputStream = httpConn.getInputStream(); //получить поток входящих данных

                if (type == 0)  parseZakaz(inputStream); // разбираем ответ с сервера - сколько отправлено и сколько записано.

            } else {
                errorText=getString(R.string.error_http) + MyAppl.ipAddress;
            }
            httpConn.disconnect();

        } catch (MalformedURLException e) {
            errorText="ERROR_http: MalformedURLException";

        } catch (IOException e) {
            errorText=getString(R.string.error_http) + MyAppl.ipAddress;
        }
    }

    /**
     * Attributes of RESULT are read by position, not by name: the first is the sent count and the
     * second is the recorded count.
     */
    private void parseZakaz(InputStream inputStream) {
        try {
            //создаем фабрику парсера XML
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            //включаем режим поддержки пространства имен
            parserFactory.setNamespaceAware(true);
            //создаем парсер
            XmlPullParser xpp = parserFactory.newPullParser();
            //даем парсеру на вход поток
            xpp.setInput(inputStream, null);
            //создаем пустую переменную, в которую записываем тип события
            int eventType = xpp.getEventType();
            //крутим цикл до тех пор, пока не дошли до конца XML
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //если тип события говорит нам, что это тэг - выполняем действие
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("RESULT"))
                {
                    rowSend = Integer.valueOf(xpp.getAttributeValue(0));
                    rowRecord = Integer.valueOf(xpp.getAttributeValue(1));
                }
                //переходим к следующиму событию
                eventType = xpp.next();
            } //конец while

        } catch (XmlPullParserException e) {
            errorText = getString(R.string.error_odbc);
        } catch (IOException e) {
            errorText=getString(R.string.error_http) + MyAppl.ipAddress;
        }
    }
}
