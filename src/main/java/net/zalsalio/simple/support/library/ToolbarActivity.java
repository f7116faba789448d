package net.zalsalio.simple.support.library;

import android.os.Bundle;

import net.zalsalio.simple.support.library.inflation.InflateHelper;

/**
 * A SupportActivity whose texts all use the font getFont() names.
 */
public class ToolbarActivity extends SupportActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateHelper.setTypeface(getWindow().getDecorView(), getFont());
    }

    protected String getFont() {
        return "Roboto-Regular";
    }
}
