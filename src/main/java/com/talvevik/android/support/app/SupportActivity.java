package com.talvevik.android.support.app;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base activity of the app: an AppCompat FragmentActivity with a typed view lookup.
 */
public class SupportActivity extends AppCompatActivity
{
    /**
     * findViewById whose result takes the type of the variable it is assigned to.
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T $findViewById(int id)
    {
        return (T) findViewById(id);
    }
}
