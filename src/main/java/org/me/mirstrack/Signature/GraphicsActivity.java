/*
 * Base activity that passes onCreate and setContentView(View) straight to AppCompatBaseActivity
 * and adds no behavior of its own.
 */
package org.me.mirstrack.Signature;

import android.os.Bundle;
import android.view.View;

import org.me.mirstrack.AppCompatBaseActivity;

class GraphicsActivity extends AppCompatBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View layout) {
        super.setContentView(layout);
    }
}
