/*
 * A ViewPager whose touch handling runs in JavaScript through the NativeScript runtime. Both
 * constructors register the instance with the runtime after super returns. The two touch overrides
 * each pass the event in a one-element array to the JavaScript method of the same name and return
 * its result cast to boolean. The __super methods expose the inherited equals and hashCode to
 * NativeScriptHashCodeProvider.
 */
package com.tellalix.tns.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tns.JavaScriptImplementation;
import com.tns.NativeScriptHashCodeProvider;

@JavaScriptImplementation(javaScriptFile = "./_embedded_script_.js")
public class TNSViewPager extends ViewPager implements NativeScriptHashCodeProvider {
    public TNSViewPager(Context context) {
        super(context);
        // Registration follows super because the instance must exist before the runtime binds it.
        com.tns.Runtime.initInstance(this);
    }

    public TNSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        com.tns.Runtime.initInstance(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Object[] args = new Object[1];
        args[0] = event;
        // The runtime returns Object, so the cast unboxes the JavaScript result to the primitive
        // boolean.
        return (boolean) com.tns.Runtime.callJSMethod(this, "onInterceptTouchEvent", boolean.class, args);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] args = new Object[1];
        args[0] = event;
        return (boolean) com.tns.Runtime.callJSMethod(this, "onTouchEvent", boolean.class, args);
    }

    @Override
    public boolean equals__super(Object other) {
        // Calls the inherited equals directly and skips any JavaScript override.
        return super.equals(other);
    }

    @Override
    public int hashCode__super() {
        return super.hashCode();
    }
}
