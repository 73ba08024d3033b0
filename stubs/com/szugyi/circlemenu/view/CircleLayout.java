// Stand-in for the circle menu's CircleLayout: lays its children on a circle and turns a tapped child to the top.
package com.szugyi.circlemenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children on a circle and keeps the index of the selected child. A tap on a child
 * turns that child to the top, and a tap inside the inner radius counts as a centre click. That
 * inner radius is worked out again on each layout.
 */
public class CircleLayout extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, String name);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(View view, String name);
    }

    public interface OnRotationFinishedListener {
        void onRotationFinished(View view, String name, int position);
    }

    public interface OnRotationStartListener {
        void onRotationStart();
    }

    public interface OnCenterClickListener {
        void onCenterClick();
    }

    private OnItemClickListener itemClickListener;
    private OnItemSelectedListener itemSelectedListener;
    private OnRotationFinishedListener rotationFinishedListener;
    private OnRotationStartListener rotationStartListener;
    private OnCenterClickListener centerClickListener;
    private int selected;
    private float innerRadius;

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnRotationFinishedListener(OnRotationFinishedListener listener) {
        rotationFinishedListener = listener;
    }

    public void setOnRotationStartListener(OnRotationStartListener listener) {
        rotationStartListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        centerClickListener = listener;
    }

    public View getSelectedItem() {
        return getChildAt(selected);
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, nameOf(view));
                }
                rotateViewToCenter(view);
            }
        });
    }

    /** Turns the circle so that the given child sits at the top and becomes the selected one. */
    public void rotateViewToCenter(View view) {
        int position = indexOfChild(view);
        if (position < 0 || position == selected) {
            return;
        }
        if (rotationStartListener != null) {
            rotationStartListener.onRotationStart();
        }
        // Unlike the real CircleLayout, which animates the turn, the selection jumps here at once.
        // The start, selected and finished callbacks therefore all fire one after another within
        // this call.
        selected = position;
        requestLayout();
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(view, nameOf(view));
        }
        if (rotationFinishedListener != null) {
            rotationFinishedListener.onRotationFinished(view, nameOf(view), position);
        }
    }

    private static String nameOf(View view) {
        return view instanceof CircleImageView ? ((CircleImageView) view).getName() : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int childSize = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            childSize = Math.max(childSize, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        float cx = (r - l) / 2f;
        float cy = (b - t) / 2f;
        float radius = Math.max(0, Math.min(cx, cy) - childSize / 2f);
        innerRadius = Math.max(0, radius - childSize / 2f);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // angle 0 is the top; the selected child is turned there
            double angle = 2 * Math.PI * (i - selected) / count;
            int x = Math.round(cx + (float) (radius * Math.sin(angle)));
            int y = Math.round(cy - (float) (radius * Math.cos(angle)));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            if (dx * dx + dy * dy <= innerRadius * innerRadius) {
                if (centerClickListener != null) {
                    centerClickListener.onCenterClick();
                }
                return true;
            }
        }
        // Unlike the real CircleLayout, dragging or flinging never turns the circle here. Only the
        // tap paths above change the selection.
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }
}
