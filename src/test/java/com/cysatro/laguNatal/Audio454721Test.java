/*
 * Runs the shared AudioScreenTest checks against the Audio454721 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454721Test extends AudioScreenTest {

    public Audio454721Test() {
        super(Audio454721.class);
    }
}
