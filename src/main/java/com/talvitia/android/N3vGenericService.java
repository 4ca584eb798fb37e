/*
 * Ends the application process through an IntentService. killApplication sends this service an
 * intent carrying the kill action, and onHandleIntent, running on the service's worker thread,
 * kills the process it runs in when that action arrives.
 */
package com.talvitia.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nvidia.devtech.NvAPKFileHelper;

//
// Intent service used to kill the application's process. The
// application starts it with the kill action and the service
// then terminates its own process.
//
public class N3vGenericService extends IntentService
{
    //--------------------------------------------------------------------------- private constants

    private static final String ACTION_KILL_APP
        = "com.talvitia.android.N3vGenericService.ACTION_KILL_APP";

    //--------------------------------------------------------------------------- Init

    public N3vGenericService()
    {
        super("N3vGenericService");
    }

    //--------------------------------------------------------------------------- IntentService OVERRIDES

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();

        Log.e(N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: action: " + action);

        // An intent with no action or with any other action is only logged.
        if(action != null && action.equals(ACTION_KILL_APP))
        {
            int mypid = android.os.Process.myPid();
            Log.e(N3vMainActivity.AppName, "N3vGenericService.onHandleIntent: about to kill self (pid: " + mypid + ").");
            android.os.Process.killProcess(mypid);
        }
    }

    //--------------------------------------------------------------------------- public methods

    public static void killApplication()
    {
        Log.e(N3vMainActivity.AppName, "N3vGenericService.killApplication: entry");

        // Without a context from NvAPKFileHelper the request is dropped after the entry log, and
        // nothing is killed.
        Context context = NvAPKFileHelper.getInstance().getContext();
        if(context != null)
        {
            Intent intent = new Intent(context, N3vGenericService.class);
            intent.setAction(ACTION_KILL_APP);

            Log.e(N3vMainActivity.AppName, "N3vGenericService.killApplication: starting service");
            // This returns as soon as the start request is queued; the kill happens later,
            // asynchronously, in onHandleIntent.
            context.startService(intent);
        }
    }
}
