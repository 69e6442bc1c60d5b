/*
 * A font-aware text view that can add the custom stateError flag to its drawable state, so
 * state-list drawables and colors can show an error look.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.R;

public class ErrorTextView extends FontTextView{

    private final static int[] ERROR_STATE_SET= { R.attr.stateError };
    private boolean showError = false;

    public ErrorTextView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
    }

    public ErrorTextView(Context context){
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attributeSet){
        this(context, attributeSet ,0);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to append stateError
        // when showError is true.
        int [] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(showError){
           mergeDrawableStates(drawableState, ERROR_STATE_SET);  
        }
        
        return drawableState;
    }
}
