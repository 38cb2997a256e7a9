/*
 * Downloads an item's picture from the server and reports the outcome by broadcast. onHandleIntent
 * runs on the IntentService worker thread, one intent at a time. For type 1 it fetches cod +
 * ".jpg" from the plu folder under MyAppl.ipAddress and MyAppl.phpDataBase into the app's files
 * directory. It then broadcasts ACTION_Image_MyIntentImgService with the error text, the cod and
 * the id. Other type values do nothing.
 */
package ua.od.restretail.fastfood;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MyIntentImgService extends IntentService {

    // константы
    public static final String ACTION_Image_MyIntentImgService = "ua.od.restretail.fastfood.intentImgservice.Image.RESPONSE";
    public static final String EXTRA_KEY_DATA1 = "EXTRA_DATA1";
    public static final String EXTRA_KEY_DATA2 = "EXTRA_DATA2";
    public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
    /**
     * Static error text written by downloadFile. It is reset to null at the start of each intent,
     * so null in the broadcast means the download finished without an exception.
     */
    public static String errorText;

    // объекты
    private Bitmap image;

    public MyIntentImgService() {
        super("myImgServname");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        errorText = null;
        String cod = intent.getStringExtra("cod");
        int type = intent.getIntExtra("type", 0);
        int id = intent.getIntExtra("id", 0);
        // получаем url изображения(засунем в переменную для минимизации кода)
        String myFeedImg = "http://" + MyAppl.ipAddress + "/" + MyAppl.phpDataBase + "/plu/" + cod + ".jpg";
        switch (type) {
            case 1: // загружаем изображение с сервера
                downloadFile(myFeedImg, cod + ".jpg");
                // результат в качестве Intent
                Intent intentResponse = new Intent();
                intentResponse.setAction(ACTION_Image_MyIntentImgService);
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                // в Intent кладем ошибку и данные
                intentResponse.putExtra(EXTRA_KEY_OUT, errorText);
                intentResponse.putExtra(EXTRA_KEY_DATA1, cod);
                intentResponse.putExtra(EXTRA_KEY_DATA2, id);
                // отсылаем
                sendBroadcast(intentResponse);
                break;
        }
    }

    /**
     * Streams the response into a file named filename, replacing any earlier file of that name. On
     * failure it only records errorText, so the caller still sends its broadcast.
     */
    private void downloadFile(String iUrl, String filename) {
        try {
            URL url = new URL(iUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false); // true сменил бы GET на POST
            urlConnection.connect();

            File file = new File(getApplicationContext().getFilesDir(), filename);

            FileOutputStream fos = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0; //used to store a temporary size of the buffer

            // read returns -1 at the end of the stream, which ends the loop; each pass writes up
            // to 1024 bytes.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, bufferLength); //add the data in the buffer to the file in the app's files directory
            }
            fos.close();
            inputStream.close();

        } catch (MalformedURLException e) {
            // A malformed URL reports the server address; other I/O errors report the file name.
            errorText = getString(R.string.error_http) + MyAppl.ipAddress;
            e.printStackTrace();
        } catch (IOException e) {
            errorText = getString(R.string.disconnect_img) + " " + filename;
            e.printStackTrace();
        }
    }
}
