/*
 * Starts the game through the launcher with the packs taken as present, then calls N3vEditText and
 * N3vFont as the engine does. The text field test follows the dialog through show, typing, OK,
 * hide and Back, reading status and text by cookie each time. The glyph test checks the measured
 * size, that lit pixels are white, and where their horizontal centre falls.
 */
package com.talvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// What the engine calls on the running game: the text field dialog and glyph rendering.
public class EngineHelpersTest extends LauncherFixture
{
    @Before
    public void startTheGame()
    {
        startGame();
    }

    /**
     * Status and text joined with a colon, for example 1:Station while the dialog shows and
     * 0:Central after OK.
     */
    static String read(N3vEditText field, int cookie)
    {
        N3vEditText.TextData data = field.readTextField(cookie);
        return data.status + ":" + data.text;
    }

    @Test
    public void textFieldShowsTypesAndReads()
    {
        N3vEditText field = N3vEditText.createInstance();
        field.showTextField(0, 0, 200, 40, "Station", 7, false);
        // Cookie 8 is refused while the dialog for cookie 7 is open.
        field.showTextField(0, 0, 200, 40, "Other", 8, true);   // one field at a time
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText box = (EditText) shadowOf(dialog).getView();
        assertTrue(dialog.isShowing());
        assertEquals("1:Station", read(field, 7));
        assertEquals("0:Invalid Text Field", read(field, 8));

        box.setText("Central");
        assertEquals("1:Central", read(field, 7));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's effect is applied on the main looper, so it must idle before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:Central", read(field, 7));

        // Hiding cookie 7 frees the field, so cookie 8 can now show.
        field.hideTextField(7);
        field.showTextField(0, 0, 200, 40, "Other", 8, true);
        assertEquals("1:Other", read(field, 8));

        // Back closes the dialog with the text it was shown with.
        box.setText("Typed");
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:Other", read(field, 8));
    }

    @Test
    public void glyphIsMeasuredAndRenderedWhiteInTheMiddle()
    {
        N3vFont font = N3vFont.getInstance();
        N3vFont.GlyphData size = font.measureGlyph("W");
        assertTrue(size.width > 5 && size.height > 10);

        // 32 × 32 ints, one colour per pixel, row by row.
        N3vFont.RawTexture texture = font.renderGlyph("W", 32, 32);
        assertEquals(32 * 32, texture.data.length);
        int lit = 0;
        long sumX = 0;
        for (int i = 0; i < texture.length; i++)
        {
            if (Color.alpha(texture.data[i]) > 128)
            {
                assertEquals(0xffffff, texture.data[i] & 0xffffff);
                lit++;
                // i % 32 is the column of pixel i in a row 32 pixels wide.
                sumX += i % 32;
            }
        }
        assertTrue(lit > 10);
        // The mean column of the lit pixels must be within 2 of 16, the middle of a texture 32
        // pixels wide.
        assertEquals(16, sumX / (float) lit, 2f);

        // A space leaves every pixel fully transparent.
        for (int pixel : font.renderGlyph(" ", 32, 32).data)
            assertEquals(0, Color.alpha(pixel));
    }
}
