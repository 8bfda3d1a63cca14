/*
 * Displays the layout resource named unitysplash, looking up its id by name when the activity is
 * created.
 */
package my.alvinex.common;

import android.app.Activity;
import android.os.Bundle;

import my.alvinex.common.def.Values;

public class UnitySplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Values.getResourceId(this, "unitysplash", Values.ValueType.layout));
    }
}
