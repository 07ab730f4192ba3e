package net.sourceforge.lormerix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SanityTest {
    @Test
    public void resources() throws Exception {
        assertEquals("LormeRix", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals("res/raw/exiftool.zip", RuntimeEnvironment.getApplication().getResources().getText(R.raw.exiftool).toString());
    }
}
