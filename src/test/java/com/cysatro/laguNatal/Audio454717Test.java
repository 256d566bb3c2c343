/*
 * Runs the shared AudioScreenTest checks against the Audio454717 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454717Test extends AudioScreenTest {

    public Audio454717Test() {
        super(Audio454717.class);
    }
}
