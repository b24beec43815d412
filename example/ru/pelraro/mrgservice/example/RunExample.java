package ru.pelraro.mrgservice.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example game under Robolectric, the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() {
        Robolectric.buildActivity(GameActivity.class).setup();
    }
}
