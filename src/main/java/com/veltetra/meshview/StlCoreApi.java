/*
 * Declares static native entry points into a native core and holds no Java logic of its own. One
 * group returns string chunks, their count and XOR keys. A second drives rendering and gestures:
 * surface setup, frame drawing, drawing mode, drag, zoom, pan and rotate. A third returns encoded
 * in-app purchase SKUs, each paired with an XOR key, which SliceViewProduct uses for the slice
 * view SKU.
 */
package com.veltetra.meshview;

/**
 * From STL core.
 */
public final class StlCoreApi {

    public static native String get_chunk(int pos);
    public static native int get_n_chunks();
    public static native String get_chunk_order_key();
    public static native String get_chunk_order_xor_key();
    public static native String get_chunk_xor_key();

    /**
     * StlRenderer passes the scene colour straight through from its constructor when the GL
     * surface is created.
     */
    public static native void on_surface_created(int sceneColor);
    public static native void on_surface_changed(int width, int height);
    public static native void on_draw_frame();
    public static native void drawing_mode(int mode);
    public static native int get_drawing_mode();
    public static native void on_touch_drag(float dx, float dy);
    public static native void on_zoom( float p_scale_distance );
    public static native void on_pan( float x1, float y1, float x2, float y2 );
    public static native void on_rotate( float angle );

    //In-app purchases sku file stuff
    public static native String get_sku_tools_volume();
    public static native String get_sku_tools_volume_xor_key();
    public static native String get_sku_tools_area();
    public static native String get_sku_tools_area_xor_key();
    public static native String get_sku_file_colors();
    public static native String get_sku_file_colors_xor_key();
    public static native String get_sku_file_remove_ads();
    public static native String get_sku_file_remove_ads_xor_key();
    public static native String get_sku_pro();
    public static native String get_sku_pro_xor_key();
    public static native String get_sku_file_sliceview();
    public static native String get_sku_file_sliceview_xor_key();
    public static native String get_sku_subs_test();
    public static native String get_sku_subs_test_xor_key();
}
