package app.browse;

import android.os.Bundle;

import com.wellelia.wakanimapp.test.WelleliaActivity;

/**
 * Adds no behaviour of its own; everything comes from WelleliaActivity.
 */
public class WelleliaHostActivity extends WelleliaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
