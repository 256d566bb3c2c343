/*
 * Runs the shared AudioScreenTest checks against the Audio462410 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio462410Test extends AudioScreenTest {

    public Audio462410Test() {
        super(Audio462410.class);
    }
}
