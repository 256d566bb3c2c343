/*
 * Runs the shared AudioScreenTest checks against the Audio462261 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio462261Test extends AudioScreenTest {

    public Audio462261Test() {
        super(Audio462261.class);
    }
}
