/*
 * Fetches XML data for one of four request kinds, chosen by the intent's "type" extra (1 users, 2
 * panels, 3 menu, 6 search), parses it into instance lists and arrays, and broadcasts the result.
 * onHandleIntent clears the lists first. It then reads either bundled resources and assets, when
 * MyAppl.demo is set, or an HTTP response from a URL built from MyAppl.ipAddress,
 * MyAppl.phpDataBase and the "command" extra. The download methods hand the stream to one parse
 * method, which fills the shared fields and records any failure in errorText. onHandleIntent then
 * packs those fields into a broadcast whose action matches the type; IntentService handles intents
 * one at a time on its worker thread, so two requests never fill the fields at once.
 */
package ua.od.restretail.fastfood;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyIntentService extends IntentService {

    /**
     * Every broadcast carries errorText under this key; it stays null unless a load or parse step
     * hit one of the handled failures.
     */
    public static final String EXTRA_KEY_OUT="EXTRA_OUT";
    public static final String ACTION_StartActivity_MyIntentService="ua.od.restretail.fastfood.intentservice.StartActivity.RESPONSE";

    /**
     * The DATA1..DATA5 keys are shared by all broadcast kinds, and what each one holds depends on
     * the action, as laid out in onHandleIntent.
     */
    public static final String EXTRA_KEY_DATA1="EXTRA_DATA1";
    public static final String EXTRA_KEY_DATA2="EXTRA_DATA2";
    public static final String EXTRA_KEY_DATA3="EXTRA_DATA3";
    public static final String EXTRA_KEY_DATA4="EXTRA_DATA4";

    public static final String ACTION_Panel_MyIntentService="ua.od.restretail.fastfood.intentservice.Panel.RESPONSE";

    public static final String EXTRA_KEY_DATA5="EXTRA_DATA5";

    public static final String ACTION_Menu_MyIntentService="ua.od.restretail.fastfood.intentservice.Menu.RESPONSE";

    public static final String ACTION_Find_MyIntentService="ua.od.restretail.fastfood.intentservice.Find.RESPONSE";

    /**
     * Reset to null at the start of each intent; each catch overwrites it, so the last failing
     * step decides the message.
     */
    private String errorText; //возвращается строка ошибки
    private ArrayList<String> messageList = new ArrayList<String>();

    /**
     * persCod, persName and persPass are parallel: parsePerson adds one entry to each per item
     * tag, so index i in all three describes the same user.
     */
    private ArrayList<Integer> persCod = new ArrayList<Integer>();
    private ArrayList<String> persName = new ArrayList<String>();
    private ArrayList<String> persPass = new ArrayList<String>();
    /**
     * Set from the KLIENT tag for user lists and from the FIND tag, or the search text in demo
     * mode, for searches; parseFind sets it to null when no item was kept.
     */
    private String restName = "";

    /**
     * Index 0 is never written; parsePanel fills [1] and [2] from the MENU tag.
     */
    private String[] menuName = new String[3]; //[1]-наим.панели [2]-наим.иконки
    /**
     * Indexed by the panel code read from each Panel tag; parsePanel skips codes outside 0..24.
     */
    private String[] panelName = new String[25];

    /**
     * These lists are parallel, one entry per kept item: parseMenu fills keys, codes, names,
     * prices and kolUp, while parseFind fills keys, codes, names and kolUp, and a given index
     * always refers to one product.
     */
    private ArrayList<Integer> tovarKeys = new ArrayList<Integer>();
    private ArrayList<Integer> tovarCod = new ArrayList<Integer>();
    private ArrayList<String> tovarName = new ArrayList<String>();
    private ArrayList<String> tovarPrice = new ArrayList<String>();
    private ArrayList<String> tovarKolvo = new ArrayList<String>();
    private ArrayList<Integer> tovarKolUp = new ArrayList<Integer>();

    public MyIntentService() {
        super("myDataname");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //выполняется в фоновом потоке

        errorText=null;
        // A missing "type" gives 0, which no parse or broadcast branch handles; in live mode the
        // HTTP request is still sent, but nothing is parsed or broadcast.
        int type = intent.getIntExtra("type", 0);

         //1-list of user, 2-panel, 3-menu, 6-find
        String todo = intent.getStringExtra("command"); //комманда

        // The parsers only append, so clearing here keeps an earlier intent's entries out of this
        // broadcast; the String arrays and restName are not cleared and change only when parsing
        // writes them.
        persName.clear();
        persCod.clear();
        persPass.clear();
        tovarKeys.clear();
        tovarCod.clear();
        tovarName.clear();
        tovarPrice.clear();
        tovarKolUp.clear();

        // Demo mode has branches only for types 2, 3 and 6; for type 1 it loads nothing, so the
        // user broadcast carries empty lists.
        if (MyAppl.demo) { // получение из ресурсов приложения
            downloadfromRes(type, todo);
        } else {  //получение из сервера в формате xml
            // Live mode can parse all four types; the response body is read only on HTTP 200.
            downloadfromHTTP(type, todo);
        }

        if (type == 1) //1-list of user
        {
            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_StartActivity_MyIntentService);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            intentResponse.setPackage(getPackageName()); //только своему приложению
            //передаем данные из парсинга
            intentResponse.putExtra(EXTRA_KEY_OUT, errorText); //строка ошибки
            // The ArrayLists go through putExtra's Serializable overload, so a receiver reads them
            // back with getSerializableExtra.
            intentResponse.putExtra(EXTRA_KEY_DATA1, persCod);
            intentResponse.putExtra(EXTRA_KEY_DATA2, persName);
            intentResponse.putExtra(EXTRA_KEY_DATA3, persPass);
            intentResponse.putExtra(EXTRA_KEY_DATA4, restName); //добавочная строка

            sendBroadcast(intentResponse);

        } else if (type == 2) //2-panel
        {

            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_Panel_MyIntentService);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            //передаем данные из парсинга
            intentResponse.putExtra(EXTRA_KEY_OUT, errorText);
            // Both arrays are sent as String[] extras; menuName[0] is always null because nothing
            // writes it.
            intentResponse.putExtra(EXTRA_KEY_DATA1, menuName);
            intentResponse.putExtra(EXTRA_KEY_DATA2, panelName);

            sendBroadcast(intentResponse);

        } else if (type == 3) //3-menu
        {

            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_Menu_MyIntentService);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            //передаем данные из парсинга
            intentResponse.putExtra(EXTRA_KEY_OUT, errorText);
            // Menu order is DATA1 keys, DATA2 codes, DATA3 names, DATA4 prices and DATA5 kolUp.
            intentResponse.putExtra(EXTRA_KEY_DATA1, tovarKeys);
            intentResponse.putExtra(EXTRA_KEY_DATA2, tovarCod);
            intentResponse.putExtra(EXTRA_KEY_DATA3, tovarName);
            intentResponse.putExtra(EXTRA_KEY_DATA4, tovarPrice);
            intentResponse.putExtra(EXTRA_KEY_DATA5, tovarKolUp);

            sendBroadcast(intentResponse);

        } else if (type == 6) //6-find
        {

            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_Find_MyIntentService);
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            //передаем данные из парсинга
            intentResponse.putExtra(EXTRA_KEY_OUT, errorText);
            // The search order differs from the menu broadcast: DATA1 codes, DATA2 names, DATA3
            // keys, DATA4 kolUp, and DATA5 carries restName instead of a list; a null restName
            // means no item matched.
            intentResponse.putExtra(EXTRA_KEY_DATA1, tovarCod);
            intentResponse.putExtra(EXTRA_KEY_DATA2, tovarName);
            intentResponse.putExtra(EXTRA_KEY_DATA3, tovarKeys);
            intentResponse.putExtra(EXTRA_KEY_DATA4, tovarKolUp);
            intentResponse.putExtra(EXTRA_KEY_DATA5, restName); //добавочная строка

            sendBroadcast(intentResponse);
        }
    }

    /**
     * Reads demo data: panels from the raw resource panel, the menu from an asset chosen by the
     * command, and search results from the raw resource mfind, filtered by the command.
     */
    private void downloadfromRes(int type, String command) {

        if (type == 2) { //2-panel
            //----------------------генерация xml из ресурсов
            InputStream inputStream = getResources().openRawResource(R.raw.panel);
            parsePanel(inputStream);

        } else if (type == 3) { //3-menu
            //----------------------генерация xml для меню из ассетов
            try {
                // The asset name is every digit of the command joined in order, so a command of
                // "menu.php?p=4&l=2" opens "42.xml". A missing asset lands in the catch, which
                // leaves the lists empty and errorText null.
                InputStream inputStream = getAssets().open(command.replaceAll("[^0-9]+", "") + ".xml"); //получить поток входящих данных
                parseMenu(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type == 6) { //6-find
            InputStream inputStream = getResources().openRawResource(R.raw.mfind);
            // In demo mode the command is the search text itself, which parseFind uses as the
            // filter.
            parseFind(inputStream, command);
        }
    }

    private void downloadfromHTTP(int type, String todo) {
        //получение из сервера в формате xml

        String myFeed = "http://" + MyAppl.ipAddress + "/" + MyAppl.phpDataBase + todo;

        try {
            URL url = new URL(myFeed); //создаем запрос, в скобках говорим куда идет запрос. возвращает url подключения
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection(); //создаем подключение. открываем соединение с урл веб службы

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {//code=200

                InputStream inputStream = httpConn.getInputStream(); //получить поток входящих данных

                if (type == 1) {//1-list of user
                    parsePerson(inputStream);

                } else if (type == 2) { //2-panel
                    parsePanel(inputStream);

                } else if (type == 3) {//3-menu
                    parseMenu(inputStream);

                } else if (type == 6) { //6-find
                    // No filter text is passed here, so parseFind keeps every item the server
                    // returns.
                    parseFind(inputStream, null);
                }
            } else {
                // A non-200 status sets the same message as a failed connection, naming the server
                // address.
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
     * Walks every XML event: a KLIENT start tag gives the restaurant name from attribute 0, and
     * each item tag adds attributes 1, 2 and 3 as code, name and password, with attribute 0
     * ignored. Attributes are read by position, so their order in the XML decides which field each
     * one fills.
     */
    private void parsePerson(InputStream inputStream) {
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
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("KLIENT"))

                    restName = xpp.getAttributeValue(0); //строка с наим ресторана

                //если тип события говорит нам, что это тэг - выполняем действие
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("item"))
                {
                    persCod.add(Integer.valueOf(xpp.getAttributeValue(1)));
                    persName.add(xpp.getAttributeValue(2));
                    persPass.add(xpp.getAttributeValue(3));
                }
                //переходим к следующиму событию
                eventType = xpp.next();
            } //конец while

        } catch (XmlPullParserException e) {
            // A malformed document stops the walk here; entries added before the error stay in the
            // lists and are still broadcast.
            errorText = getString(R.string.error_odbc);
        } catch (IOException e) {
            errorText=getString(R.string.error_http) + MyAppl.ipAddress;
        }
    }

    private void parsePanel(InputStream inputStream) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("MENU")) {
                    menuName[1] = xpp.getAttributeValue(0); //строка с наим. панели
                    menuName[2] = xpp.getAttributeValue(1); //строка с наим. иконки
                }
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("Panel"))
                {
                    // For a Panel tag with attributes "3" and "Drinks", this stores "Drinks" in
                    // panelName[3]; a code of 25 or -1 fails the range check and is skipped.
                    int panelCod =  Integer.valueOf(xpp.getAttributeValue(0));
                    if (panelCod >= 0 && panelCod < panelName.length)
                        panelName[panelCod] = xpp.getAttributeValue(1);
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

    /**
     * Each item tag supplies attributes 0 to 4 by position: key, code, name, price and kolUp. Key,
     * code and kolUp are parsed as integers, while name and price stay text.
     */
    private void parseMenu(InputStream inputStream) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("item"))
                {
                    tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(0)));
                    tovarCod.add(Integer.valueOf(xpp.getAttributeValue(1)));  //int value
                    tovarName.add(xpp.getAttributeValue(2));
                    tovarPrice.add(xpp.getAttributeValue(3));
                    tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(4)));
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

    private void parseFind(InputStream inputStream, String srch) {
        try {
            // ok records whether at least one item was kept; an empty result is signalled
            // afterwards through a null restName.
            boolean ok = false;
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //если тип события говорит нам, что это тэг - выполняем действие
                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("FIND"))
                    if (MyAppl.demo)
                        restName = srch;
                    else
                        restName = xpp.getAttributeValue(0); //строка с наим ресторана

                if (eventType == XmlPullParser.START_TAG) if (xpp.getName().equals("item")) {

                    if (MyAppl.demo) {
                        // Only the item name is lowercased and srch is used as given: srch "cola"
                        // keeps "Coca-Cola" because "coca-cola" contains it.
                        String value = xpp.getAttributeValue(1).toLowerCase();
                        if (value.contains(srch)) {
                            tovarCod.add(Integer.valueOf(xpp.getAttributeValue(0)));  //int value
                            tovarName.add(xpp.getAttributeValue(1));
                            tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(2)));
                            tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(3)));
                            ok = true;
                        }
                    } else {
                        // Live results come back already filtered, so every item is kept.
                        tovarCod.add(Integer.valueOf(xpp.getAttributeValue(0)));  //int value
                        tovarName.add(xpp.getAttributeValue(1));
                        tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(2)));
                        tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(3)));
                        ok = true;
                    }
                }
                //переходим к следующиму событию
                eventType = xpp.next();
            } //конец while
            // With no item kept, restName becomes null, replacing whatever the FIND tag or search
            // text set.
            if (!ok) restName = null;

        } catch (XmlPullParserException e) {
            errorText = getString(R.string.error_odbc);
        } catch (IOException e) {
            errorText=getString(R.string.error_http) + MyAppl.ipAddress;
        }
    }

}
