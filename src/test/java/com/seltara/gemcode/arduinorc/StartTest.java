/*
 * Checks the start screen: four tabs titled Remote, Console, Monitor and Help, and a Ready log
 * from ActivityBase. Selecting a tab moves the pager to that page. A swipe does nothing on the
 * Remote page but turns the page elsewhere. The Help page shows its text rendered rather than as
 * raw tags.
 */
package com.seltara.gemcode.arduinorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class StartTest extends Harness {

    /** Lets the page scroll settle, then swipes from right to left. */
    private void swipeLeft(CustomViewPager pager) {
        // Running a second of the clock, then computeScroll, lets any page scroll from an earlier
        // selection finish before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        long t = 0;
        // Sends DOWN at x 300, then MOVEs at 260 down to 20 in steps of 40, 10 ms apart, so seven
        // moves and then UP at 90 ms.
        for (float x = 300; x >= 20; x -= 40)
            pager.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, x == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
    }

    @Test
    public void opensOnTabsThatTurnThePageWithSwipingOffOnRemote() {
        start();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        CustomViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Remote", "Console", "Monitor", "Help"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        assertTrue(ShadowLog.getLogsForTag("ActivityBase").stream().anyMatch(log -> log.msg.equals("Ready")));

        swipeLeft(pager);
        // Swiping is off on Remote, so the pager stays on page 0.
        assertEquals(0, pager.getCurrentItem());

        // Visits the pages out of order, so each selection must move the pager to exactly its own
        // page.
        for (int i : new int[]{3, 1, 2, 0}) {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, pager.getCurrentItem());
        }
        tabs.getTabAt(1).select();
        swipeLeft(pager);
        // From Console, the same swipe turns to Monitor, page 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void helpTabShowsTheHelpTextRendered() {
        start();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idle();
        String help = ((TextView) activity.findViewById(R.id.help)).getText().toString();
        assertTrue(help, help.contains("<M_nn text>") && help.contains("monfull:1"));
        // The literal "<M_nn text>" stays in the text while no <b> tag appears, which shows the
        // markup was rendered.
        assertFalse(help, help.contains("<b>"));
    }
}
