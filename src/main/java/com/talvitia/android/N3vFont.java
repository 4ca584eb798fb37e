/*
 * Measures and renders single text glyphs as ARGB pixel arrays using Android's Paint and Canvas,
 * with one shared instance and a fixed sans-serif size. A caller sizes a glyph with measureGlyph
 * and passes those sizes to renderGlyph. renderGlyph draws white anti-aliased text centred on a
 * transparent bitmap and returns its pixels in a RawTexture. Each method builds its own Paint, so
 * their typeface, size and flags must stay matched or the measured box will not fit the drawn
 * glyph.
 */
package com.talvitia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

//
//  Simple font class that uses a java code to generate a bitmap
//  glyph.  The glyph is a single glyph.
//
public class N3vFont
{
    //--------------------------------------------------------------------------- private constants

    //
    // Text size used when measuring and rendering glyphs.
    //
    private static final float fontSize = 14.0f;

    //--------------------------------------------------------------------------- private static data

    private static N3vFont instance = new N3vFont();

    //--------------------------------------------------------------------------- public static methods

    public static N3vFont getInstance()
    {
        return instance;
    }

    //--------------------------------------------------------------------------- package methods

    GlyphData measureGlyph(String glyph)
    {
        Paint p = new Paint();

        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        p.setFlags(p.getFlags() | Paint.DEV_KERN_TEXT_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setAntiAlias(true);

        GlyphData ret = new GlyphData();
        Paint.FontMetrics fm = p.getFontMetrics();

        // Height covers the font's full top-to-bottom extent, not the glyph's own ink. Both sizes
        // are truncated to int, so a width of 8.7 becomes 8.
        ret.height = (int)(fm.bottom - fm.top);
        ret.width = (int)p.measureText(glyph);

        return ret;
    }

    RawTexture renderGlyph(String glyph, int width, int height)
    {
        RawTexture ret = new RawTexture();

        Paint p = new Paint();

        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        p.setFlags(p.getFlags() | Paint.DEV_KERN_TEXT_FLAG);

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Alpha 0 leaves every pixel fully transparent, so only the drawn text carries coverage.
        c.drawARGB(0, 255, 255, 255);
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);

        float x = ((float)width) / 2.0f;
        Paint.FontMetrics fm = p.getFontMetrics();
        // Baseline that centres the ascent-to-descent band; ascent is negative, so with height 20,
        // ascent -13 and descent 3 the baseline is (20 + 13 - 3) / 2 = 15.
        float y = ((float)height - fm.ascent - fm.descent) / 2.0f;

        // Only the char range 0 to 1 is drawn, so just the first char of the string appears.
        c.drawText(glyph, 0, 1, x, y, p);

        ret.width = width;
        ret.height = height;
        ret.length = width * height;
        ret.data = new int[ret.length];
        // Rows are copied with stride width, so data[y * width + x] holds one packed ARGB int.
        b.getPixels(ret.data, 0, width, 0, 0, width, height);

        return ret;
    }

    public class RawTexture
    {
        public int[] data;
        public int width;
        public int height;
        public int length;
    }

    public class GlyphData
    {
        public int width;
        public int height;
    }
}
