/*
 * Converts colors to "#" plus hex text, splits that text into four two-digit channels, changes
 * them with float math and rebuilds the string for Color.parseColor. scaleColor and blendColors
 * both take this route through toHexString and toHexByte, and interpolateHex also works on such
 * strings directly.
 */
package com.lorsalix.cleanmaster.UIPresent.color;

import android.graphics.Color;

public class ColorUtils {
    //-- Scales the first channel of the color's hex form (alpha for ARGB colors) by a given fraction.
    public static int scaleColor( int c, float factor )
    {
        // The substrings expect eight hex digits after the "#", which an ARGB color with alpha of
        // 0x10 or more produces.
        String s = toHexString(c);
        int a=Integer.parseInt(s.substring(1, 3), 16);
        int r=Integer.parseInt(s.substring(3, 5), 16);
        int g=Integer.parseInt(s.substring(5, 7), 16);
        int b=Integer.parseInt(s.substring(7), 16);

        // The cast truncates: alpha 0xff with factor 0.5 gives 127, written as "7f".
        s="#"+toHexByte( (int)(a*factor) )+
                toHexByte(r)+
                toHexByte(g)+
                toHexByte(b);

        return Color.parseColor( s );
    }

    //-- Blends two colors by a given fraction.
    public static int blendColors(int color1, int color2, float ratio)
    {
        String colorA = toHexString(color1);
        String colorB = toHexString(color2);

        String blendHex = interpolateHex(colorA, colorB, ratio);

        return Color.parseColor(blendHex);
    }

    public static String toHexString( int c )
    {
        return "#" + Integer.toHexString(c);
    }

    public static String interpolateHex(String colorA, String colorB, float ratio)
    {
        int a1 =Integer.parseInt(colorA.substring(1, 3), 16);
        int r1 =Integer.parseInt(colorA.substring(3, 5), 16);
        int g1 =Integer.parseInt(colorA.substring(5, 7), 16);
        int b1 =Integer.parseInt(colorA.substring(7), 16);

        int a2 =Integer.parseInt(colorB.substring(1, 3), 16);
        int r2 =Integer.parseInt(colorB.substring(3, 5), 16);
        int g2 =Integer.parseInt(colorB.substring(5, 7), 16);
        int b2 =Integer.parseInt(colorB.substring(7), 16);

        // Each channel moves linearly from A toward B. With 0x00 and 0xff at ratio 0.5 this yields
        // 127, and ratio 0 returns A's values.
        String result = "#"+toHexByte((int)(a1+(a2-a1)*ratio))+
                         toHexByte((int)(r1+(r2-r1)*ratio))+
                         toHexByte((int)(g1+(g2-g1)*ratio))+
                         toHexByte((int)(b1+(b2-b1)*ratio));


        return result;
    }

    /**
     * Pads single-digit results, so 10 becomes "0a" and each channel keeps two characters.
     */
    public static String toHexByte(int c) {
        String hex = Integer.toHexString(c);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }
}
