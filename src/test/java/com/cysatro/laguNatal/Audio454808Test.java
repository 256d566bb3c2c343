/*
 * Runs the shared AudioScreenTest checks against the Audio454808 screen under Robolectric.
 */
package com.cysatro.laguNatal;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454808Test extends AudioScreenTest {

    public Audio454808Test() {
        super(Audio454808.class);
    }
}
