/*
 * Shows one panel button with a level label and turns taps into panel and level changes, which it
 * reports to the host activity through FrgChangePanel. The text, panel number and level come from
 * setNominal, and onCreateView applies the same styling when nominal is already set. In both
 * places the panel equal to MyAppl.panel is drawn blue with its level shown, and the others are
 * black with the level hidden. Taps and long taps are ignored while MyAppl.blokPanel is set, and
 * each accepted one sets it, so only one change is requested until the flag is cleared.
 */
package ua.od.restretail.fastfood;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class MyPnlFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Public, and checked in onCreateView, which styles the button only when it is non-null.
     */
    public String nominal = null;
    private int level;
    private int panel;

    private TextView txt_Lvl;
    private Button but_Pnl;
    /**
     * Pixel sizes computed once in onCreateView; fontLvl stays 0 unless the screen is tall enough,
     * and it is applied only under that same condition.
     */
    float fontBtn;
    float fontLvl;
    Animation anim_clk;

    private FrgChangePanel myFrgChangePanel;

    /**
     * The host activity must implement this; onAttach casts the activity to it and throws if it
     * does not.
     */
    public interface FrgChangePanel {
        void changefrgmPanel(int pan, int lev);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        View myFragmentView = inflater.inflate(R.layout.fragment_panel, container, false);

        but_Pnl = (Button) myFragmentView.findViewById(R.id.btnPanelName);
        but_Pnl.setOnClickListener(this);
        but_Pnl.setLongClickable(true);
        but_Pnl.setOnLongClickListener(this);

        txt_Lvl = (TextView) myFragmentView.findViewById(R.id.lblLevel);

        //шрифт фрагментов
        if (MyAppl.screenHeight > MyAppl.height * MyAppl.screenDensity) {
            // With scaleFontPanel 5 the factor is 5/10f+1 = 1.5, so a 20 px font becomes 30 px;
            // the 10f keeps the division in floating point.
            float scaleFont = MyAppl.scaleFontPanel/10f+1;
            fontBtn=but_Pnl.getTextSize()*scaleFont;
            fontLvl=txt_Lvl.getTextSize()*scaleFont;
        } else {
            fontBtn=but_Pnl.getTextSize();
        }

        anim_clk = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);

        if (nominal != null) {
            but_Pnl.setText(nominal);

            if (MyAppl.threeLevelOn)
                txt_Lvl.setText(String.valueOf(level));
            else
                txt_Lvl.setText("");

            if (panel == MyAppl.panel) {
                but_Pnl.setTextColor(Color.BLUE);
                txt_Lvl.setVisibility(View.VISIBLE);
            } else {
                but_Pnl.setTextColor(Color.BLACK);
                txt_Lvl.setVisibility(View.INVISIBLE);
            }

            // Names of 12 or more characters are drawn at fontBtn/1.2, for example 30 px becomes
            // 25 px.
            if (nominal.length() >= 12)
                but_Pnl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontBtn/1.2));
            else
                but_Pnl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);

            if (MyAppl.screenHeight > MyAppl.height * MyAppl.screenDensity ) {
                txt_Lvl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontLvl);
            }
        }

        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            myFrgChangePanel = (FrgChangePanel) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement interfase 'FrgChangePanel'");
        }
    }


    @Override
    public void onClick(View v) {
        if (!MyAppl.blokPanel) {
            // A tap on another panel asks for level 1. On the current panel it asks for the next
            // level in three-level mode, or gives 0 otherwise, and 0 sends nothing.
            int lev = 1;
            if (panel == MyAppl.panel) {
                if (MyAppl.threeLevelOn)
                    lev = getNextLevel(level, 1);
                else
                    lev = 0;
            }

            if (lev > 0) {
                MyAppl.playRingtone();
                but_Pnl.startAnimation(anim_clk);
                myFrgChangePanel.changefrgmPanel(panel, lev);
                // From here on, taps and long taps on every panel fragment are ignored until
                // MyAppl.blokPanel is cleared.
                MyAppl.blokPanel=true;
            }
        }
    }

    @Override
    public boolean onLongClick(View arg0) {
        if (!MyAppl.blokPanel) {
            // In three-level mode a long tap steps this fragment's level back, for example from 1
            // to 3, even on a panel that is not current; otherwise it only switches to another
            // panel at level 1.
            if (MyAppl.threeLevelOn) {
                MyAppl.playRingtone();
                but_Pnl.startAnimation(anim_clk);
                myFrgChangePanel.changefrgmPanel(panel, getNextLevel(level, -1));
                MyAppl.blokPanel=true;
            } else {
                if (panel != MyAppl.panel) {
                    MyAppl.playRingtone();
                    but_Pnl.startAnimation(anim_clk);
                    myFrgChangePanel.changefrgmPanel(panel, 1);
                    MyAppl.blokPanel=true;
                }
            }
        }
        // Returning true consumes the long press, so onClick does not also fire for it.
        return true;
    }

    /**
     * Writes to but_Pnl and txt_Lvl directly, so it needs the views created by onCreateView; it
     * repeats onCreateView's styling for the new values.
     */
    public void setNominal(String nom, int pan, int lev) {
        nominal=nom;
        panel=pan;
        level=lev;
        but_Pnl.setText(nominal);

        if (MyAppl.threeLevelOn)
            txt_Lvl.setText(String.valueOf(level));
        else
            txt_Lvl.setText("");

        if (panel == MyAppl.panel) {
            but_Pnl.setTextColor(Color.BLUE);
            txt_Lvl.setVisibility(View.VISIBLE);
        } else {
            but_Pnl.setTextColor(Color.BLACK);
            txt_Lvl.setVisibility(View.INVISIBLE);
        }

        if (nominal.length() >= 12)
            but_Pnl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontBtn/1.2));
        else
            but_Pnl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBtn);

        if (MyAppl.screenHeight > MyAppl.height * MyAppl.screenDensity ) {
            txt_Lvl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontLvl);
        }
    }

    // переход на следующий уровень по кругу 1..3
    private int getNextLevel(int level, int step) {
        // Works for a step of 1 or -1 from a level in 1..3: 3+1=4 wraps to 4-3=1, and 1-1=0 wraps
        // to 0+3=3.
        int newlevel = level + step;
        if ((newlevel > 3) || (newlevel < 1)) newlevel = newlevel - 3 * step;
        return newlevel;
    }
}
