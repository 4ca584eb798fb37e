/*
 * Inflates the loading screen into a bare Robolectric activity and checks the ids, widget types,
 * texts and format strings the launcher relies on. DownloadProgress and UnpackProgress each take
 * two integers, current then total. For example, 2 and 5 format as "Downloading file 2 of 5".
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvitia.android.mfts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void loadingScreenOpensByTheCommittedIds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.loadingscreen);

        TextView text = activity.findViewById(R.id.downloadtext);
        text.setText(activity.getString(R.string.DownloadProgress, 2, 5));
        assertEquals("Downloading file 2 of 5", text.getText().toString());
        // Both progress bars must keep a maximum of 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.downloadProgressBar)).getMax());
        // The class is compared exactly, so a subclass of TextView would fail.
        assertEquals(TextView.class, activity.findViewById(R.id.unpacktext).getClass());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.unpackProgressBar)).getMax());
        assertEquals("Cancel Download", ((Button) activity.findViewById(R.id.cancelDownload)).getText().toString());
        assertEquals("Unpacking file 1 of 2", activity.getString(R.string.UnpackProgress, 1, 2));
    }
}
