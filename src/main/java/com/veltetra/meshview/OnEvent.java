/*
 * Declares every callback that menus, the GL view, file loaders, tools, settings dialogs, billing
 * and ad code use to report to the host activity, grouped by topic. PaidProduct and PurchaseDialog
 * reach it by casting their Activity or Context. So a host without it makes PaidProduct's
 * constructor throw, and it leaves PurchaseDialog's Buy button doing nothing. The ids given to
 * UpdateMenuButtonText are the same ids that a menu click sends to OnMenuClick.
 */
package com.veltetra.meshview;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Everything the views, dialogs, loaders and native callbacks report to the host activity. Callers
 * cast their Activity or Context to this interface; MeshViewActivity implements it.
 */
public interface OnEvent {

    // menu and progress
    void OnMenuClick(int menuItem);
    /**
     * PaidProduct.Enable and Disable call this after changing the purchased flag, passing the
     * product's button id and its current title.
     */
    void UpdateMenuButtonText(int menuItem, String title);
    void OnShowProgress(String msg);
    void OnSetProgress(int progress);
    void OnHideProgress();

    // GL view and scene
    void OnGLSurfaceViewCreated();
    void OnOpenGLContextCreated();
    void OnNewMeshAddedToScene(int meshId);
    void OnMeshDeletedFromScene(int meshId);
    void OnMeshSelected();
    void OnMeshDeselected();
    void OnColorDetected(int color);
    void OnMeasurementPick(boolean hit, float distanceMm, boolean twoPointsPicked);
    void OnException(String message);

    // files
    void OnDemoStlSelected();
    void OnFileSelected(String filePath);
    void OnFileLoaded(double executionTimeSec, String filePath);
    void OnFileSave(String filePath);
    void OnSelectionSaved();
    void OnGoToManageAppAllFilesAccessPermissions();

    // tools
    void OnBoundaryFound(int noBoundaries);
    void OnUnconnectedFound(int noMeshes);
    void OnUnconnectedDrawn();
    void OnNormalsInverted();
    void OnVolumeCalculated(float mm3);
    void OnSurfaceAreaCalculated(float mm2);
    void OnPrintabilityResult(int openEdges, int inconsistentNormals, int nonManifold,
                              int degenerate, int totalTriangles,
                              float bboxSizeX, float bboxSizeY, float bboxSizeZ);

    // settings dialogs
    void OnRgbUpdated(int rgb, String colorpicker);
    void ResetColorScheme();
    void OnLightSettingsUpdated(float ambient, float diffuse, float specular);
    void ResetLightSettings();
    /**
     * NormalsSettings stores the same three values and falls back to 50, 0x21 and 50 when a key is
     * missing.
     */
    void OnNormalsConfigUpdated(int length, int color, int thickness);
    /**
     * NormalsProduct.Disable also calls this, after the base Disable has updated the button, when
     * the product is lost.
     */
    void ResetNormals();
    void OnSectionPlaneUpdated(int xProgress, int xNegativeProgress,
                               int yProgress, int yNegativeProgress,
                               int zProgress, int zNegativeProgress);

    // purchases and ads
    void OnBuyClickedPurchaseDialog(@NonNull String productId);
    /**
     * Unlike the generic dialog's buy, which passes only a product id, this one also carries the
     * chosen offer's token.
     */
    void OnBuyClickedProDialog(@NonNull String productId, @NonNull String offerToken);
    void OnWatchAdClicked();
    void ShowAds();
    void HideAds();

    // upload to the print service
    void OnUploadButtonTreatStockDialog();
    void OnUploadedToTreatStockSuccess(String redirectUrl, String fileName);
    void OnUploadedToTreatStockFailure(String message);
    void OnGoToTreatStockWebsiteConfirmed(String url);

    // analytics
    void LogEvent(String name, Bundle bundle);
}
