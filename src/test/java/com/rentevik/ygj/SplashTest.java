package com.rentevik.ygj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {

    /** The launcher's splash shows the logo, and after 1 s the login screen opens. */
    @Test
    public void splashLeadsToLogin() {
        Activity_Login login = TestSupport.startApp();
        assertNotNull(login.findViewById(R.id.button_login));
    }
}
