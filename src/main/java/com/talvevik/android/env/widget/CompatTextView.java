package com.talvevik.android.env.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.R;

/**
 * A TextView that shows its text in Traditional Chinese while the environment asks for it
 * (attribute zht_enable, on by default), and shows it again when the environment changes.
 */
public class CompatTextView extends TextView implements XViewCall<TextView> {
    // No field initializers: TextView's constructor already calls setText.
    private EnvUIChanger<TextView, XViewCall<TextView>> envUIChanger;
    private boolean zhtEnable;
    private CharSequence originText;
    private BufferType originType;

    public CompatTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Decorate);
        zhtEnable = a.getBoolean(R.styleable.Decorate_zht_enable, true);
        a.recycle();
        envUIChanger = new EnvUIChanger<TextView, XViewCall<TextView>>(this, this);
        if (originText != null) {
            setText(originText, originType);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originText = text;
        originType = type;
        super.setText(zhtEnable && envUIChanger != null ? envUIChanger.zh2Hant(text) : text, type);
    }

    @Override
    public void onEnvChanged(TextView view) {
        if (originText != null) {
            setText(originText, originType);
        }
    }
}
