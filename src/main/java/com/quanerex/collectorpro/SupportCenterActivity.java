package com.quanerex.collectorpro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Customer Support: tickets and support conversations live on the support page, so this screen
 * hands on to it and closes.
 */
public class SupportCenterActivity extends Activity {
    @Override public void onCreate(Bundle b){super.onCreate(b);UpdateManager.openSupport(this);finish();}
}
