package ua.od.restretail.fastfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu screen as the start screen's OK opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resets MyAppl's statics before each test and clears every timer thread's queue afterwards,
     * so state and pending timer tasks don't carry over into the next test.
     */
    @Rule
    public final TestRule host = Host.rule();

    static String text(TextView view) {
        return view.getText().toString();
    }

    static TextView name(MainActivity main, int button) {
        return Host.product(main, button, R.id.btnTovarName);
    }

    /**
     * Running services after the tap lets any work the tap started finish, with the main looper
     * idle, before the caller reads the fragments or MyAppl.
     */
    static void tapPanel(MainActivity main, int panel, boolean longPress) throws Exception {
        TextView button = Host.panel(main, panel, R.id.btnPanelName);
        if (longPress) button.performLongClick();
        else button.performClick();
        Host.runServices();
    }

    /**
     * The cast assumes the image view holds a BitmapDrawable. The tests compare widths, 96 for a
     * loaded picture and 32 for the placeholder, to tell them apart.
     */
    static int pictureWidth(MainActivity main, int button) {
        Drawable drawable = Host.<ImageView>product(main, button, R.id.imageViewKey).getDrawable();
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    /** Types the text into the find dialog and presses its OK. */
    static void find(MainActivity main, String text) throws Exception {
        // The latest dialog is taken as the find dialog, so this relies on the find button showing
        // it at once. Services run after OK so the result, a toast or a list dialog, is already
        // shown when the caller looks.
        main.findViewById(R.id.btn_find).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.HandMsg_editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();
    }

    /**
     * Seven panel names and the first panel's products come from the server; button 4 on panel 1
     * is disabled. After switching to panel 2, button 4 holds a weighed item whose step label
     * reads X 0.350, and button 2 becomes disabled.
     */
    @Test
    public void menuShowsPanelsAndProductsFromTheServer() throws Exception {
        MainActivity main = Host.enter();
        String[] panels = {"Burgers", "Sides", "Drinks", "Desserts", "Coffee", "Salads", "Kids"};
        for (int i = 1; i <= 7; i++) assertEquals(panels[i - 1], text(Host.panel(main, i, R.id.btnPanelName)));
        assertEquals("Cheeseburger", text(name(main, 1)));
        assertEquals("3.50", text(Host.product(main, 1, R.id.lblPrice)));
        assertTrue(name(main, 3).isEnabled());
        assertFalse(name(main, 4).isEnabled());
        tapPanel(main, 2, false);
        assertEquals("Potato wedges", text(name(main, 4)));
        assertEquals("X 0.350", text(Host.product(main, 4, R.id.lblKolUp)));
        assertFalse(name(main, 2).isEnabled());
    }

    /**
     * Trace of the rules: tapping another panel switches to it at level 1. Tapping the current
     * panel again steps the level 1 to 2 to 3 and back to 1, and the products change with it. A
     * long press steps backwards, 1 to 3 to 2.
     */
    @Test
    public void panelTapsWalkTheLevels() throws Exception {
        MainActivity main = Host.enter();
        tapPanel(main, 2, false);
        assertEquals(2, MyAppl.panel);
        assertEquals(1, MyAppl.level);
        tapPanel(main, 1, false);
        assertEquals(1, MyAppl.level);
        assertEquals("Cheeseburger", text(name(main, 1)));
        tapPanel(main, 1, false);
        assertEquals(2, MyAppl.level);
        assertEquals("2", text(Host.panel(main, 1, R.id.lblLevel)));
        assertEquals("Double cheeseburger", text(name(main, 1)));
        tapPanel(main, 1, false);
        assertEquals(3, MyAppl.level);
        assertEquals("Veggie wrap", text(name(main, 2)));
        tapPanel(main, 1, false);
        assertEquals(1, MyAppl.level);
        tapPanel(main, 1, true);
        assertEquals(3, MyAppl.level);
        tapPanel(main, 1, true);
        assertEquals(2, MyAppl.level);
    }

    /**
     * With level_list set to false, taps and long presses on the current panel keep level 1 and
     * leave the level label empty. A long press on another panel still switches to it.
     */
    @Test
    public void withoutLevelsTheCurrentPanelStays() throws Exception {
        Host.settings("level_list", "false");
        MainActivity main = Host.enter();
        tapPanel(main, 1, false);
        tapPanel(main, 1, true);
        assertEquals(1, MyAppl.level);
        assertEquals("", text(Host.panel(main, 1, R.id.lblLevel)));
        tapPanel(main, 3, true);
        assertEquals(3, MyAppl.panel);
        assertEquals("Cola", text(name(main, 1)));
    }

    /**
     * Quantities are stored as intkol in thousandths. Two taps on 101 give 2000, shown as 2. One
     * tap on weighed 202 adds its 350 step, shown as 0.35. Total: 2 x 3.50 + 0.35 x 12.50 = 7.00 +
     * 4.375 = 11.375, shown as 11.38.
     */
    @Test
    public void tapAddsOneUnitOrTheStep() throws Exception {
        MainActivity main = Host.enter();
        name(main, 1).performClick();
        Host.runServices();
        name(main, 1).performClick();
        Host.runServices();
        assertEquals("101:2000", Host.order());
        assertEquals("2", text(Host.product(main, 1, R.id.lblKol)));
        tapPanel(main, 2, false);
        name(main, 4).performClick();
        Host.runServices();
        assertEquals("101:2000 202:350", Host.order());
        assertEquals("0.35", text(Host.product(main, 4, R.id.lblKol)));
        assertEquals("11.38", text(MainActivity.txtSumma));
    }

    /** Long press on the product, the keys pressed on the keypad, and its result given back. */
    static KeyActivity keypad(MainActivity main, int button, int... keys) throws Exception {
        // The long press starts the keypad for a result, and Host.keypad gives that result back
        // only if the pressed keys made the keypad finish.
        name(main, button).performLongClick();
        return Host.keypad(main, keys);
    }

    /**
     * Key 3 then 4 shows 34, and C resets it to 0. Keying 12 and OK stores 12000 for 102, and the
     * 36.00 total means 3.00 a unit. Key 5 then X leaves the line as it was, and del removes it.
     * For weighed 202, keying 2 stores 700, twice its 350 step.
     */
    @Test
    public void keypadSetsScalesAndDeletes() throws Exception {
        MainActivity main = Host.enter();
        KeyActivity key = keypad(main, 2, R.id.but_3, R.id.but_4);
        assertEquals("34", text(key.findViewById(R.id.lbl_Kolvo)));
        key.findViewById(R.id.but_C).performClick();
        assertEquals("0", text(key.findViewById(R.id.lbl_Kolvo)));
        keypad(main, 2, R.id.but_1, R.id.but_2, R.id.but_OK);
        assertEquals("102:12000", Host.order());
        assertEquals("36.00", text(MainActivity.txtSumma));
        keypad(main, 2, R.id.but_5, R.id.but_X);
        assertEquals("102:12000", Host.order());
        keypad(main, 2, R.id.but_del);
        assertEquals("", Host.order());
        tapPanel(main, 2, false);
        keypad(main, 4, R.id.but_2, R.id.but_OK);
        assertEquals("202:700", Host.order());
    }

    /**
     * One letter gets a toast. An unknown word finds nothing. CHEESE in capitals still matches two
     * products. Picking the second switches to the panel at level 2, where it sits on button 1,
     * and adds 111 at 1000.
     */
    @Test
    public void findByNameOpensThePanelAndAddsTheProduct() throws Exception {
        MainActivity main = Host.enter();
        find(main, "c");
        assertEquals("Enter at least two letters", ShadowToast.getTextOfLatestToast());
        find(main, "pizza");
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        find(main, "CHEESE");
        ShadowAlertDialog list = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(2, list.getItems().length);
        assertEquals("Double cheeseburger", list.getItems()[1].toString());
        list.clickOnItem(1);
        Host.runServices();
        assertEquals(2, MyAppl.level);
        assertEquals("Double cheeseburger", text(name(main, 1)));
        assertEquals("111:1000", Host.order());

        // Two finds sent before the service runs are handled by one service instance, as Android does.
        main.findTovarByName("cheese");
        // Both intents are queued before any runs. Calling onHandleIntent directly on one
        // instance, with an idle between the calls, mimics one IntentService handling them in
        // turn. The last dialog shows only the later search's single match.
        main.findTovarByName("cola");
        MyIntentService service = Robolectric.buildIntentService(MyIntentService.class).create().get();
        for (int i = 0; i < 2; i++) {
            service.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            Host.idle();
        }
        list = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(1, list.getItems().length);
        assertEquals("Cola", list.getItems()[0].toString());
    }

    /** The text size in pixels of that view as the layout gives it. */
    static float layoutSize(MainActivity main, int layout, int id) {
        // Inflating the layout afresh gives the size the layout declares, before the app scales it
        // by the font settings.
        return ((TextView) LayoutInflater.from(main).inflate(layout, null).findViewById(id)).getTextSize();
    }

    /**
     * On this large landscape xhdpi screen, each font setting of 5 is expected to make the text
     * 1.5 times the layout size, to within half a pixel. The check covers the activity, panel,
     * product and order screens.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void largeScreenFontsGrowByTheSettings() throws Exception {
        Host.settings("fontActivity", "5", "fontPanel", "5", "fontFragment", "5");
        MainActivity main = Host.enter();
        assertEquals(layoutSize(main, R.layout.activity_main, R.id.btn_cancel) * 1.5f,
                ((TextView) main.findViewById(R.id.btn_cancel)).getTextSize(), 0.5f);
        assertEquals(layoutSize(main, R.layout.fragment_panel, R.id.btnPanelName) * 1.5f,
                Host.<TextView>panel(main, 1, R.id.btnPanelName).getTextSize(), 0.5f);
        assertEquals(layoutSize(main, R.layout.fragment_button, R.id.btnTovarName) * 1.5f,
                name(main, 1).getTextSize(), 0.5f);
        ZakazActivityTest.tap(main, 1);
        ZakazActivity zakaz = ZakazActivityTest.order(main);
        assertEquals(layoutSize(main, R.layout.activity_zakaz, R.id.butCLR) * 1.5f,
                ((TextView) zakaz.findViewById(R.id.butCLR)).getTextSize(), 0.5f);
    }

    /**
     * Cancel on an empty order only shows a toast. After taps on buttons 1 and 3 the total is
     * 7.50, so 103 costs 4.00 beside 3.50. Cancel then empties the storage, zeroes the total and
     * blanks the product's count label.
     */
    @Test
    public void cancelClearsTheOrder() throws Exception {
        MainActivity main = Host.enter();
        main.findViewById(R.id.btn_cancel).performClick();
        assertEquals("The order is empty", ShadowToast.getTextOfLatestToast());
        // Both clicks come before one runServices, which runs each queued service in turn.
        name(main, 1).performClick();
        name(main, 3).performClick();
        Host.runServices();
        assertEquals("7.50", text(MainActivity.txtSumma));
        main.findViewById(R.id.btn_cancel).performClick();
        Host.runServices();
        assertEquals("", Host.order());
        assertEquals("0.00", text(MainActivity.txtSumma));
        assertEquals("", text(Host.product(main, 1, R.id.lblKol)));
    }

    /**
     * 101.jpg is downloaded into the app's files directory and shown at width 96. 103.jpg is
     * missing, so button 3 keeps the 32-wide placeholder and a toast names the file. Returning
     * from panel 2 reloads button 1's picture at 96.
     */
    @Test
    public void picturesComeFromTheServerAndAMissingOneKeepsThePlaceholder() throws Exception {
        MainActivity main = Host.enter();
        assertTrue(new File(main.getFilesDir(), "101.jpg").length() > 0);
        assertEquals(96, pictureWidth(main, 1));
        assertEquals(32, pictureWidth(main, 3));
        assertEquals("No picture 103.jpg", ShadowToast.getTextOfLatestToast());
        tapPanel(main, 2, false);
        assertEquals(96, pictureWidth(main, 1));
    }

    /**
     * Demo mode fills panels, products and pictures without a server. A find for Wedges, with its
     * first item picked, switches to panel 2 and adds 202 at its 350 step.
     */
    @Test
    public void demoModeFillsTheMenuFromTheResources() throws Exception {
        MainActivity main = Host.demo();
        assertTrue(MyAppl.demo);
        assertEquals("Kids", text(Host.panel(main, 7, R.id.btnPanelName)));
        assertEquals("Hamburger", text(name(main, 2)));
        assertEquals(96, pictureWidth(main, 3));
        find(main, "Wedges");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Host.runServices();
        assertEquals(2, MyAppl.panel);
        assertEquals("202:350", Host.order());
    }
}
