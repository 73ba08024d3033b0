// Stand-in for the circle menu's CircleImageView: an ImageView carrying a name from the layout attribute app:name.
package com.szugyi.circlemenu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The name comes from the app's own attribute resource called name, looked up at runtime. It is
 * null when no attributes are given or no such attribute exists.
 */
public class CircleImageView extends ImageView {
    private String name;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int attr = context.getResources().getIdentifier("name", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            name = a.getString(0);
            a.recycle();
        }
    }

    public String getName() {
        return name;
    }
}
