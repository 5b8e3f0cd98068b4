package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.shortcutbadger.BadgeService;

// The app's start. The game engine's activity and scripts are not rebuilt here; this one starts BadgeService.
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, BadgeService.class));
    }
}
