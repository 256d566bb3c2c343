/*
 * Runs the shared AudioScreenTest checks against the Audio462256 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio462256Test extends AudioScreenTest {

    public Audio462256Test() {
        super(Audio462256.class);
    }
}
