/*
 * Applies AppConstant.setFont to itself right after inflation, so any XML layout using this tag
 * gets the font without extra code; only the attribute-set constructor exists.
 */
package com.rallelin.ceuteh.customcontroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rallelin.ceuteh.Util.AppConstant;

/** A TextView in the app's font. */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppConstant.setFont(context, this);
    }
}
