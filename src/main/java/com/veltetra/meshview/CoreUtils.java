/*
 * Static Java entry points for native scene and mesh queries. Each public method calls its private
 * native counterpart and returns the result unchanged, so all counting and selection logic lives
 * in native code. The native library must be loaded before any call, or the call fails with
 * UnsatisfiedLinkError.
 */
package com.veltetra.meshview;

class CoreUtils {
    private static native int get_n_faces_on_scene();
    private static native int get_n_models_on_scene();
    private static native int get_n_components_on_scene();
    private static native int get_n_boundaries_on_scene();

    private static native float[] get_selection_bbox();
    private static native int get_n_faces_in_selection();
    private static native int get_n_faces_if_binary(String fullFilePath);
    private static native int get_mesh_id_in_selection();
    private static native int get_n_colors_in_mesh(int meshId);

    static int GetNFacesOnScene() {
        return get_n_faces_on_scene();
    }

    static int GetNModelsOnScene() {
        return get_n_models_on_scene();
    }

    static int GetNComponentsOnScene() {
        return get_n_components_on_scene();
    }

    static int GetNBoundariesOnScene() {
        return get_n_boundaries_on_scene();
    }

    static float[] GetSelectionBbox() {
        return get_selection_bbox();
    }

    static int GetNFacesInSelection() {
        return get_n_faces_in_selection();
    }

    /**
     * FileBrowser treats a result of -1 as an ASCII file and any other value as the face count of
     * a binary file.
     */
    static int GetNFacesIfBinary(String fullFilePath) {
        return get_n_faces_if_binary(fullFilePath);
    }

    static int GetMeshIdInSelection() {
        return get_mesh_id_in_selection();
    }

    static int GetNColorsInMesh(int meshId) {
        return get_n_colors_in_mesh(meshId);
    }
}
