/*
 * Recolours an ARGB colour by brightness, hue, saturation and transparency. Brightness scales the
 * RGB channels linearly. When hue or saturation is non-zero, the colour then goes through HSL:
 * saturation is scaled, the hue is rotated by whole or fractional sextants, and RGB is rebuilt.
 * The input alpha is discarded and replaced by the transparency argument.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.graphics.Color;

public class BrushBHSTHelper {
    private static float clamp(float n, int min, int max) {
        if(n>max){
            n = max;
        }else if(n<min){
            n=min;
        }
        return n;
    }

    public static int getBHSTColor(int inColor, int brightness, int hue, int saturation, int transparency) {
        float b = brightness;
        float s = saturation;

        b = clamp(b, -100, 100);
        // Hue is reduced modulo 200 to a turn fraction. For example, hue 50 gives 0.25, which
        // becomes 1.5 sextants (90 degrees) in parts. Java's % keeps the sign, so hue -50 gives
        // -0.25, and the wrap below handles that.
        float h = hue % 200 / 200.0f;
        s = s / 100.0f;
        // Brightens by up to double and darkens by up to a third. b = 100 gives B = 2, and b =
        // -100 gives B = 1 - 100/150 ≈ 0.33.
        int intensity = (b > 0) ? 100 : 150;
        float B = 1 + Math.min(100, Math.max(-100, b)) / intensity;

        // For inputs in -100..100, -100 gives S = 0 (grey) and +100 gives S = 3.
        float S;
        if(s < 0){
            S = 1+s;
        } else {
            S = 1 + 2*s;
        }

        float parts = 6 * h;

        int r = Color.red(inColor);
        int g = Color.green(inColor);
        int b2 = Color.blue(inColor);

        // Each channel is scaled and clamped. For example, r = 200 with B = 2 gives 400, which is
        // clamped to 255.
        float destRed = clamp(r*B, 0, 255);
        float destGreen = clamp(g*B, 0, 255);
        float destBlue = clamp(b2*B, 0, 255);

        // shift hue and scale saturation in HSL space, then convert back to RGB
        if(h != 0 || s != 0){
            float maxValue = Math.max(destRed, Math.max(destGreen, destBlue));
            float minValue = Math.min(destRed, Math.min(destGreen, destBlue));
            float delta = maxValue - minValue;

            // HSL lightness in 0..1: the mean of the largest and smallest channel, divided by 255.
            float L = (maxValue + minValue) / 510;

            float V;
            // Grey pixels (delta 0) and black pixels keep their brightness-scaled channels. This
            // check also avoids dividing by delta below.
            if(L>0 && delta>0){
                // HSL saturation uses different denominators below and above half lightness. It is
                // multiplied by S and capped at 1, and V becomes the largest output component.
                if (L <= 0.5) {
                    float sat = delta/(maxValue+minValue)*S;
                    if (sat > 1) { sat = 1; }
                    V = L * (1 + sat);
                } else {
                    float sat = delta/(510-maxValue-minValue)*S;
                    if (sat > 1) { sat = 1; }
                    V = L + sat - L*sat;
                }

                float p, q, t;
                // p is the hue position in sextants 0..6 plus the shift. For pure red (255,0,0),
                // red is max and green is min, so p = 5 + 255/255 = 6. With no shift this wraps to
                // t = 0, and case 0 gives red V with green and blue at q.
                if(destRed == maxValue){
                    if(destGreen == minValue){
                        p = 5 + (maxValue - destBlue)/delta + parts;
                    }else{
                        p = 1 - (maxValue - destGreen)/delta + parts;
                    }
                }else if(destGreen == maxValue){
                    if(destBlue == minValue){
                        p = 1 + (maxValue - destRed)/delta + parts;
                    }else{
                        p = 3 - (maxValue - destBlue)/delta + parts;
                    }
                }else{
                    if(destRed == minValue){
                        p = 3 + (maxValue - destGreen)/delta + parts;
                    }else{
                        p = 5 - (maxValue - destRed)/delta + parts;
                    }
                }

                // q is the smallest output component, because lightness is the mean of V and q.
                q = L+L-V;
                t = p;
                // p lies in 0..6 and parts lies in (-6, 6), so t lies in (-6, 12). One add or
                // subtract of 6 is therefore enough to land in [0, 6).
                if(t<0){ t += 6; }
                if(t>=6) {
                    t -= 6;
                }

                // The integer part of t picks the sextant. The fractional part moves one channel
                // linearly between q and V, either rising or falling.
                switch ((int)t >> 0) {
                    case 0:
                        destRed = (V)*255;
                        destGreen= ((V-q)*(t-((int)t>>0))+q)*255;
                        destBlue = q*255;
                        break;
                    case 1:
                        destRed = ((V-(V-q)*(t-((int)t>>0))))*255;
                        destGreen = (V)*255;
                        destBlue = q*255;
                        break;
                    case 2:
                        destRed = q*255;
                        destGreen = (V)*255;
                        destBlue = ((V-q)*(t-((int)t>>0))+q)*255;
                        break;
                    case 3:
                        destRed = q*255;
                        destGreen = (V-(V-q)*(t-((int)t>>0)))*255;
                        destBlue = (V)*255;
                        break;
                    case 4:
                        destRed = ((V-q)*(t-((int)t>>0))+q)*255;
                        destGreen = q*255;
                        destBlue = (V)*255;
                        break;
                    case 5:
                        destRed = (V)*255;
                        destGreen  = q*255;
                        destBlue = (V-(V-q)*(t-((int)t>>0)))*255;
                        break;
                    default:break;
                }
            }
        }
        // Final clamp, after which the float channels are truncated to int.
        destRed = clamp(destRed, 0, 255);
        destGreen = clamp(destGreen, 0, 255);
        destBlue = clamp(destBlue, 0, 255);

        return Color.argb(transparency, (int)destRed, (int)destGreen, (int)destBlue);
    }
}
