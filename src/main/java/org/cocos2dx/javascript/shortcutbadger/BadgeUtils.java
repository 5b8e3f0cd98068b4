/*
 * Forwards a launcher badge count to ShortcutBadger, in its context-first argument order.
 */
package org.cocos2dx.javascript.shortcutbadger;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtils {

    public static void setCount(int count, Context context) {
        ShortcutBadger.applyCount(context, count);
    }
}
