package com.lanrino.ioioscript;

import android.app.Activity;

// The activity that the download notification opens.
public class NotifyClickAct extends Activity {
}
