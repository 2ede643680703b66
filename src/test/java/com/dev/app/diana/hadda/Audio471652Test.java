package com.dev.app.diana.hadda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio471652Test {
    @Test
    public void explore() throws Exception {
        Audio471655Test.run(Audio471652.class);
    }
}
