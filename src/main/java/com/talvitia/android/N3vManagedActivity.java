package com.talvitia.android;

import android.app.Activity;

//
// Base activity of the launcher and the download screen.
//
public class N3vManagedActivity extends Activity
{
}
