/*
 * Registers a JavaScript side for TNSViewPager in the Runtime stub. It then checks that
 * onInterceptTouchEvent returns what that method answers and passes the pager itself as the
 * instance.
 */
package com.tellalix.tns.pager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tns.Runtime;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TNSViewPagerTest {
    @Test
    public void touchesGoToTheJavaScriptSide() {
        final Object[] seen = new Object[1];
        Map<String, Runtime.JSMethod> methods = new HashMap<>();
        // The method intercepts only moves, so DOWN gives false and MOVE gives true.
        methods.put("onInterceptTouchEvent", (instance, args) -> {
            seen[0] = instance;
            return ((MotionEvent) args[0]).getAction() == MotionEvent.ACTION_MOVE;
        });
        // Registration must come first, since Runtime refuses to bind an instance of a class with
        // no registered methods.
        Runtime.register(TNSViewPager.class, methods);
        TNSViewPager pager = new TNSViewPager(RuntimeEnvironment.getApplication(), null);

        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertTrue(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 0, 0)));
        assertSame(pager, seen[0]);
    }
}
