/*
 * Shows one menu item as a button tile with its quantity, price, step size and message, and keeps
 * the item's running quantity in thousandths of a unit. The host activity fills the tile through
 * setNominal, setKolvo, clearMsg and setNull. Every change the user makes is reported back through
 * FrgChangeKol.changeKolvo, whether it comes from a tap or from KeyActivity. A tap adds one step,
 * while a long press opens KeyActivity with the item and applies its reply in onActivityResult.
 * The setters touch the views, so onCreateView must have run first; if nominal is already set when
 * the view is rebuilt, onCreateView shows the stored values again.
 */
package ua.od.restretail.fastfood;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MyFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    // интерфейс для связи с активити
    FrgChangeKol myFrgChangeKol;
    /**
     * Callback the host activity must implement. kol is the change just applied, not the new
     * total, and is negative when KeyActivity asked to remove the item; kolUp is the item's step.
     */
    public interface FrgChangeKol{
        void changeKolvo(Integer cod, String name, Integer kol, String price, String msg, Integer kolUp);
    }

    // константы
    private static final int SHOW_KEYACTIV = 3;
    public static final String INTENTKEY_INFO = "ua.od.restretail.fastfood.intentKey_info";

    // объекты
    public Integer kolvo = 0;
    public Integer cod = 0;
    /**
     * Amount added per tap, in thousandths; 0 means a whole unit (1000) per tap.
     */
    public Integer kolUp = 0;
    public String price = null;
    /**
     * Step label shown on the tile, built in setNominal; it is null when the step is 0.
     */
    public String kolUpStr = null;
    public String nominal = null;
    public String mesg = null;
    /**
     * When true, refresh shows the quantity with two decimals. It is set when a step, a quantity
     * or a KeyActivity result has a fractional part, and only setNull clears it.
     */
    public Boolean format = false;
    // элементы activity
    private FrameLayout frm_Frgm;
    private Button but_Tov;
    private TextView txt_Kol;
    private TextView txt_Price;
    private TextView txt_KolUp;
    private TextView txt_Msg;
    /**
     * Static, so each new view overwrites it and it refers to the key image of the most recently
     * created tile.
     */
    public static ImageView imgKey;
    // размеры текста
    float fontBtn;
    /**
     * fontKol, fontMsg, fontPrice and fontKolUp are set only on large screens and read only under
     * the same screen test, so they stay 0 otherwise.
     */
    float fontKol;
    float fontMsg;
    float fontPrice;
    float fontKolUp;
    // анимация
    Animation anim_del;
    Animation anim_frg;
    Animation anim_kol;
    Animation anim_clk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // получим xml фрагмента
        View myFragmentView = inflater.inflate(R.layout.fragment_button, container, false);
        // получим идентификаторы кнопки и т.д.
        frm_Frgm = (FrameLayout) myFragmentView.findViewById(R.id.frmFrgmnt);
        but_Tov = (Button) myFragmentView.findViewById(R.id.btnTovarName);
        txt_Kol = (TextView) myFragmentView.findViewById(R.id.lblKol);
        txt_Price = (TextView) myFragmentView.findViewById(R.id.lblPrice);
        txt_KolUp = (TextView) myFragmentView.findViewById(R.id.lblKolUp);
        txt_Msg = (TextView) myFragmentView.findViewById(R.id.lblMsg);
        imgKey = (ImageView) myFragmentView.findViewById(R.id.imageViewKey);

        // интерфейс
        // устанавливаем обработчик нажатия на кнопку текущего фрагмента
        but_Tov.setOnClickListener(this);
        // устанавливаем кнопку "нажатие" на длинное нажатие
        but_Tov.setLongClickable(true);
        // устанавливаем обработчик нажатий
        but_Tov.setOnLongClickListener(this);
        // на больших экранах увеличиваем шрифты
        if (MyAppl.screenHeight>MyAppl.height * MyAppl.screenDensity) {
            // scaleFontFrgmt is in tenths, so a value of 5 gives a factor of 1.5.
            float scaleFont = MyAppl.scaleFontFrgmt/10f + 1;
            // Sizes are taken in pixels from the inflated layout, so the later setTextSize calls
            // with COMPLEX_UNIT_PX reuse them without converting units.
            fontBtn = but_Tov.getTextSize() * scaleFont;
            fontPrice = txt_Price.getTextSize() * scaleFont;
            fontKol = txt_Kol.getTextSize() * scaleFont;
            fontMsg = txt_Msg.getTextSize() * scaleFont;
            fontKolUp = txt_KolUp.getTextSize() * scaleFont;
        } else {
            // On normal screens only the button size is kept, because its text is shrunk for long
            // names on every screen.
            fontBtn = but_Tov.getTextSize();
        }

        // получим анимацию
        anim_frg = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fragment);
        anim_kol = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_kolvo);
        anim_del = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_delete);
        anim_clk = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);

        // A non-null nominal means setNominal ran before this view was built, so the stored values
        // are shown again; otherwise the tile starts blank with the button disabled.
        if (nominal != null) {
            // обновляем значения кнопки
            but_Tov.setEnabled(true);
            but_Tov.setText(nominal);
            txt_Price.setText(price);
            txt_KolUp.setText(kolUpStr);
            // Names of 24 or more characters get the button text size divided by 1.2, e.g. 36 px
            // becomes 30 px.
            if (nominal.length() >= 24) {
                but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontBtn/1.2));
            } else {
                but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
            }
            // обновляем шрифты
            if (MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity) {
                txt_Price.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPrice);
                txt_Kol.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontKol);
                txt_Msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontMsg);
                txt_KolUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontKolUp);
            }
        } else {
            but_Tov.setEnabled(false);
        }

        // получим отступы
        int pad = MyAppl.screenHeight / (MyAppl.paddingImg+12);
        // Padding is the screen height divided by paddingImg plus 12, using integer division, and
        // is applied equally on all four sides of the key image.
        imgKey.setPadding(pad, pad, pad, pad);

        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // проверим и получим ссылку на "FrgChangeKol"
        try {
            // The cast fails unless the hosting activity implements FrgChangeKol; the rethrown
            // exception names the activity.
            myFrgChangeKol = (FrgChangeKol) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement interfase 'FrgChangeKol'");
        }
    }

    @Override
    public boolean onLongClick(View arg0) {
        //звонок
        MyAppl.playRingtone();
        // преобразуем данные
        KeyDialog keyDialog = new KeyDialog(cod, nominal, price, 0, false, mesg, kolUp);
        // The KeyDialog carries the item with a zero quantity and format false. KeyActivity
        // returns its edited copy under the same extra key, and onActivityResult handles it.
        Intent intentKey = new Intent(getActivity(), KeyActivity.class);
        // передаем ключевой информационный объект
        intentKey.putExtra(INTENTKEY_INFO, keyDialog);
        // вызываем KeyActivity
        startActivityForResult(intentKey, SHOW_KEYACTIV);
        // Returning true consumes the long press, so the ordinary click does not also fire.
        return true;
    }

    @Override
    public void onClick(View v) {
        //звонок
        MyAppl.playRingtone();
        // kol is the amount this tap adds: a whole unit (1000) when no step is set, otherwise the
        // step. For example, kolUp 250 adds 250 and the tile then shows 0.25, because setNominal
        // turned format on for that step.
        int kol = 1000;
        if (kolUp == 0) {
            kolvo += 1000;
        } else {
            kolvo += kolUp;
            kol = kolUp;
        }
        // The display is updated before the activity is told, and the activity receives the
        // increment rather than the new total.
        refresh();
        frm_Frgm.startAnimation(anim_clk);
        txt_Kol.startAnimation(anim_kol);
       // сообщаем активити об изменении количества
       myFrgChangeKol.changeKolvo(cod, nominal, kol, price, mesg, kolUp);
    }

    /**
     * Stores the item and paints it at once, so but_Tov and the text views must already exist from
     * onCreateView.
     */
    public void setNominal(String s, String pr, Integer cd, Integer kp, int kolMenu) {
        // получим информацию из активити
        nominal = s;
        price = pr;
        cod = cd;
        kolUp = kp;


        // изменим ценник в удобном для пользователя стиле
        if (kolUp == 0) {
            kolUpStr = null;
        } else if (kolUp % 1000 == 0) {
            // Whole steps give a short label, e.g. 3000 gives "X 3". A step of 1500 falls to the
            // next branch, gives "X 1.500" with three digits and turns format on.
            kolUpStr = "X " + String.valueOf(kolUp / 1000);
        } else {
            kolUpStr = "X " + String.valueOf(kolUp / 1000) + "." + String.format("%03d", kolUp % 1000);
            format = true;
        }
        // обновляем значения кнопки
        but_Tov.setEnabled(true);
        but_Tov.setText(nominal);
        txt_KolUp.setText(kolUpStr);
        txt_Price.setText(price);
        // Same size rule as in onCreateView: names of 24 or more characters get a smaller button
        // font.
        if (nominal.length() >= 24) {
            but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontBtn/1.2));
        } else {
            but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);
        }
        // обновляем шрифты
        if (MyAppl.screenHeight > MyAppl.height*MyAppl.screenDensity) {
            txt_Price.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPrice);
            txt_Kol.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontKol);
            txt_Msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontMsg);
            txt_KolUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontKolUp);
        }

    }

    public void setKolvo(Integer kol, String msg) {
        kolvo = kol;
        // Any fractional thousandths switch to decimal display, e.g. 2500 shows 2.50; a whole
        // amount leaves format as it was.
        if (kol%1000 >0) {
            format = true;
        }
        mesg = msg;
        refresh();
    }
    public void clearMsg() {
        mesg = null;
        // Only the message view is cleared; refresh is not called, so the quantity stays on
        // screen.
        txt_Msg.setText(mesg);
    }

    /**
     * Returns the tile to the blank, disabled state used when no item is assigned; this is the
     * only place where format goes back to false.
     */
    public void setNull() {
        cod = 0;
        kolvo = 0;
        kolUp = 0;
        kolUpStr = null;
        price = null;
        nominal = null;
        mesg = null;
        format = false;
        // очистим фрагмент
        txt_Kol.setText("");
        txt_Price.setText("");
        txt_KolUp.setText("");
        txt_Msg.setText("");
        but_Tov.setText("");
        but_Tov.setEnabled(false);

    }

    private void refresh() {
        // Nothing is painted while the quantity view is disabled.
        if(txt_Kol.isEnabled() == true){
            // проверим это не пустой фрагмент
            if (kolvo == 0) { //если фрагмент пустой то ничего не показываем
                // A zero quantity shows an empty field rather than 0.
                txt_Kol.setText("");
            } else {
                // кколичество вес или шт.
                if (!format) {
                    // Whole-unit display uses integer division, so without format 2500 would show
                    // as 2.
                    txt_Kol.setText(String.valueOf(kolvo / 1000));
                } else {
                    txt_Kol.setText(String.format("%.2f", (float) kolvo / 1000));
                }
            }
            // работа с сообщением
            txt_Msg.setText(mesg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // проверим код результата
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result is read as a KeyDialog, whatever the request code.
            KeyDialog keyDialog = (KeyDialog) data.getSerializableExtra(INTENTKEY_INFO);
            // cod, kol, msg, kolUp
            cod = keyDialog.getCodDialog();
            mesg = keyDialog.getMesgDialog();
            if (keyDialog.getFormatDialog() == true) {
                format = true;
            }
            int kol = keyDialog.getKolDialog();

            // A negative quantity from KeyActivity resets the tile's count to 0 and plays the
            // delete animation; otherwise the quantity is added to the current count.
            if (kol < 0) {
                kolvo = 0;
                frm_Frgm.startAnimation(anim_del);
            } else {
                kolvo += kol;
            }
            txt_Kol.startAnimation(anim_kol);
            // сообщаем активити об изменении количества
            myFrgChangeKol.changeKolvo(cod, nominal, kol, price, mesg, kolUp);
            // обновим сумму товара с сообщением
            refresh();
       }
    }

    // методы
    public Integer getCod() {
        return this.cod;
    }

    /**
     * Plays the tile animation when the host asks for it.
     */
    public void startAnimFrg() {
        frm_Frgm.startAnimation(anim_frg);
    }

}
