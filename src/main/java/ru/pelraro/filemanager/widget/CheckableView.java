/*
 * An ImageView that keeps a checked flag and exposes it as the state_checked drawable state, so a
 * state-list drawable can switch images. setChecked and toggle change the flag and ask the view to
 * rebuild its drawable state. That rebuild calls back into onCreateDrawableState.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "CheckableView")
public class CheckableView extends ImageView implements Checkable{

    private static final Log LOG = Log.getLog(CheckableView.class);

    private boolean mChecked;

    public CheckableView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public CheckableView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CheckableView(Context context){
        this(context, null);
    }

    @Override
    public void setChecked(boolean checked){
        // Returning early on an unchanged value avoids a needless drawable-state rebuild.
        if (mChecked != checked){
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle(){
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked(){
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace){
        // Asks for one extra slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked)
            mergeDrawableStates(drawableState, new int[]{android.R.attr.state_checked});
        return drawableState;
    }
}
