/*
 * Holds two mutable static defaults for the arrow direction and position of map bubbles.
 */
package it.drabevan.android.midalib.mapbox.bubble;

public class BubbleConfig {
    public static int ARROW_DIRECTION = 2;
    public static float ARROW_POSITION = 14f;
}
