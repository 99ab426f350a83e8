/*
 * Holds three fixed integer tables as public static arrays for other code to read; nothing here
 * explains or changes their values.
 */
package app.lock;

/**
 * Hold resource IDs.
 *
 */
public final class ResourceIds {
    public static final int[] toolbarAttrs = { 2130968959, 2130969045, 2130969476 };

    public static final int[] dialogAttrs = { 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130969390 };

    public static final int[] buttonAttrs = { 2130968868, 2130969041, 2130969125, 2130969126, 2130969127, 2130969128, 2130969131, 2130969229, 2130969406, 2130969407 };
}
