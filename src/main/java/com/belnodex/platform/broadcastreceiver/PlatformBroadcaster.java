/*
 * Builds and sends the platform's intents from one place, keeping action strings and extra keys
 * paired with the receivers that read them. It uses two channels. Job-service, activity-connector
 * and updater messages go out as system broadcasts with a receiver permission, so only receivers
 * holding that permission get them. Status, toggle, beacon, disk-space, download and advertising
 * events go through LocalBroadcastManager and stay inside this process. Each method builds a fresh
 * intent and keeps nothing between calls.
 */
package com.belnodex.platform.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.bluetooth.BeaconList;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.util.ArrayList;

/**
 * The application context is the only state, so instances are interchangeable; ToggleReceiver
 * creates one for each broadcast it handles.
 */
public final class PlatformBroadcaster {
    //-------------------------------------------------------- Instance Variables

    private Context appContext;


    //----------------------------------------------------------------- Methods

    public PlatformBroadcaster(Context context) {

        // Broadcasts are always sent through the application context.
        this.appContext = context.getApplicationContext();
    }

    /**
     * The high and low queue requests differ only in their action string, so the job-service side
     * learns the priority from the action; the section and on-demand flag use the same extra keys
     * in both.
     */
    public void queueSectionHigh(SectionDto sectionDto, boolean onDemandMode) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorSectionExtra", sectionDto);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorSectionOnDemandExtra", onDemandMode);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    public void queueSectionLow(SectionDto sectionDto, boolean onDemandMode) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddLowToQueueIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorSectionExtra", sectionDto);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorSectionOnDemandExtra", onDemandMode);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * positionToShow is the only extra, so no list of positions is sent for the all-sections
     * request.
     */
    public void queueAllSectionsLow(int positionToShow) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddAllSectionsAsLowToQueueIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorPositionToShowExtra", positionToShow);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * The broadcast goes out even for an empty list; nothing here checks the size.
     */
    public void queueSectionsLow(ArrayList<Integer> positionsToAdd, int positionToShow) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddSectionsAsLowToQueueIntentAction");
        broadcastIntent.putIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra", positionsToAdd);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorPositionToShowExtra", positionToShow);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * The two check ints are passed through unchanged, with no range check here.
     */
    public void queueSectionsForUpdateLow(ArrayList<Integer> positionsToAdd, boolean sendToProductionAfterProcess, int updateCheckType, int probableUpdateCheck) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction");
        broadcastIntent.putIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra", positionsToAdd);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorBringToProductionExtra", sendToProductionAfterProcess);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", updateCheckType);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", probableUpdateCheck);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * Wraps one position in a one-element list and reuses the many-sections action, so the
     * receiver handles a single shape; for example, position 4 goes out as the list [4] with the
     * same three extras as queueSectionsForUpdateLow.
     */
    public void queueSectionForUpdateLow(int position, boolean sendToProductionAfterProcess, int updateCheckType, int probableUpdateCheck) {
        ArrayList<Integer> arrayListToAdd = new ArrayList<>();
        arrayListToAdd.add(position);

        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction");
        broadcastIntent.putIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra", arrayListToAdd);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorBringToProductionExtra", sendToProductionAfterProcess);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", updateCheckType);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", probableUpdateCheck);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * No positions and no production flag are sent; the action itself stands for every section.
     */
    public void queueAllSectionsForUpdateLow(int updateCheckType, int probableUpdateCheck) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddAllSectionsForUpdateAsLowToQueueIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", updateCheckType);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", probableUpdateCheck);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * Uses the same positions and check extras as the update queue, but under the pre-process
     * action and without the production flag.
     */
    public void queueSectionsForPreProcessUpdate(ArrayList<Integer> positionsToAdd, int updateCheckType, int probableUpdateCheck) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorAddSectionsForPreProcessUpdateIntentAction");
        broadcastIntent.putIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra", positionsToAdd);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", updateCheckType);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", probableUpdateCheck);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * Uses the same keys as the queue methods for the two check values, so a listener reads them
     * the same way for either action.
     */
    public void notifyProbableUpdateAvailable(int updateCheckType, int probableUpdateCheck) {
        Intent broadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorProbableUpdateAvailable");
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", updateCheckType);
        broadcastIntent.putExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", probableUpdateCheck);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * The four configuration-status methods share one action. Each intent carries just one extra
     * key, and ConfigurationStatusReceiver takes the first key it finds in its fixed order.
     */
    public void notifyUiAvailable () {
        Intent intent = new Intent("belnoDexPlatformConfigurationStatusIntentAction");
        intent.putExtra("belnoDexPlatformAppUiAvailableIntentExtra", true);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyConfigurationSuccess() {
        Intent intent = new Intent("belnoDexPlatformConfigurationStatusIntentAction");
        intent.putExtra("belnoDexPlatformConfigurationCompleteWithSuccessIntentExtra", true);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * ActivityConnectorReceiver checks the section-index key first, reads it with
     * getSerializableExtra and passes it to onSectionCompleted.
     */
    public void broadcastSectionCompleted (RenderState currentState) {
        Intent broadcastIntent = new Intent("belnoDexPlatformActivityConnectorCompletedSectionIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformActivityConnectorSectionIndexExtra", currentState);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION);
    }

    /**
     * There are no extras; the action alone is the signal.
     */
    public void notifyNewStructureFileAvailable() {
        Intent structureFileBroadcastIntent = new Intent("belnoDexPlatformJobServiceConnectorNewStructureFileAvailable");
        appContext.sendBroadcast(structureFileBroadcastIntent, AppConstants.Permissions.JOB_SERVICE_PERMISSION);
    }

    /**
     * RelativeStatusReceiver passes this message to onRelativeFailed, but only when its success
     * key is absent; nothing in this class sends that success key.
     */
    public void notifyRelativeFailed (String errorMessage) {
        Intent intent = new Intent("belnoDexPlatformRelativeStatusIntentAction");
        intent.putExtra("belnoDexPlatformConfigurationCompleteWithFailMessageIntentExtra", errorMessage);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * A null message still puts the key in the bundle, so the receiver takes the failure branch
     * and gets null.
     */
    public void notifyConfigurationFailed (String errorMessage) {
        Intent intent = new Intent("belnoDexPlatformConfigurationStatusIntentAction");
        intent.putExtra("belnoDexPlatformConfigurationCompleteWithFailIntentExtra", errorMessage);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * The receiver reaches this int code only when no failure-message key is present.
     */
    public void notifyConfigurationFailedWithCode (int errorCode) {
        Intent intent = new Intent("belnoDexPlatformConfigurationStatusIntentAction");
        intent.putExtra("belnoDexPlatformConfigurationCompleteWithFailErrorCodeIntentExtra", errorCode);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * The update-available and ready-to-install intents carry the same three extras and differ
     * only in action, so one listener can parse both; both need the updater permission.
     */
    public void broadcastUpdateAvailable(int type, int typeOfAction, RenderState currentState) {
        Intent broadcastIntent = new Intent("belnoDexPlatformUpdateAvailableIntentAction");
        broadcastIntent.putExtra("belnoDexUpdateSource", type);
        broadcastIntent.putExtra("belnoDexSectionUpdated", currentState);
        broadcastIntent.putExtra("belnoDexUpdateType", typeOfAction);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.UPDATER_PERMISSION);
    }

    public void broadcastUpdateReadyToInstall(int type, int typeOfAction, RenderState currentState) {
        Intent broadcastIntent = new Intent("belnoDexPlatformUpdateReadyToBeInstalledIntentAction");
        broadcastIntent.putExtra("belnoDexUpdateSource", type);
        broadcastIntent.putExtra("belnoDexSectionUpdated", currentState);
        broadcastIntent.putExtra("belnoDexUpdateType", typeOfAction);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.UPDATER_PERMISSION);
    }

    /**
     * The detected and not-detected events share one action; a listener tells them apart by which
     * extra is present, the beacon list or the not-detected flag.
     */
    public void notifyBeaconDetected(BeaconList list) {
        Intent intent = new Intent("belnoDexPlatformBeaconDetectedIntentAction");
        intent.putExtra("belnoDexPlatformBeaconDetectedIntentExtra", list);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyBeaconNotDetected() {
        Intent intent = new Intent("belnoDexPlatformBeaconDetectedIntentAction");
        intent.putExtra("belnoDexPlatformBeaconNotDetectedIntentExtra", true);
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * A ToggleReceiver that gets these actions calls onToggle and then broadcastTogglePerformed
     * with the same flag.
     */
    public void broadcastToggle(boolean toggle){
        if(toggle){
            Intent intent = new Intent("toggle_on");
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("toggle_off");
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        }
    }

    public void broadcastTogglePerformed (boolean toggle) {
        if(toggle){
            Intent intent = new Intent("toggle_on_preformed");
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("toggle_off_performed");
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        }
    }

    /**
     * This uses the activity-connector action with the report key, so the receiver calls
     * onCorReport; if the intent also held the section-index key, onSectionCompleted would run
     * instead.
     */
    public void broadcastSectionReport(RenderState currentState) {
        Intent broadcastIntent = new Intent("belnoDexPlatformActivityConnectorCompletedSectionIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformActivityConnectionCorReport", currentState);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION);
    }

    /**
     * The start and done events for freeing disk space and for opening a section all use the same
     * two id keys, so a listener can pair each start with its end.
     */
    public void notifyFreeDiskSpaceStarted(String sectionId, String groupId) {
        Intent intent = new Intent("action_free_disk_space_started");
        intent.putExtra("keySectionId", sectionId);
        intent.putExtra("keyGroupId", groupId);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyFreeDiskSpaceDone(String sectionId, String groupId) {
        Intent intent = new Intent("action_free_disk_space_done");
        intent.putExtra("keySectionId", sectionId);
        intent.putExtra("keyGroupId", groupId);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifySectionOpeningStarted(String sectionId, String groupId) {
        Intent intent = new Intent("actionOpeningSectionStarted");
        intent.putExtra("keySectionId", sectionId);
        intent.putExtra("keyGroupId", groupId);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifySectionOpeningDone(String sectionId, String groupId) {
        Intent intent = new Intent("actionOpeningSectionDone");
        intent.putExtra("keySectionId", sectionId);
        intent.putExtra("keyGroupId", groupId);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * The disk-space state notices carry no extras; the action alone marks the change.
     */
    public void notifyInsufficientDiskSpace() {
        Intent intent = new Intent("action_insufficient_disk_space");
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifySufficientDiskSpaceReached() {
        Intent intent = new Intent("action_sufficient_disk_space_reached");
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * Every download event carries the file path and URL under shared keys, so a listener can
     * match start, progress, finish and failure for one file; filesize is an int, which bounds the
     * size this extra can report.
     */
    public void notifyDownloadStarted(String filePath, String urlPath, int filesize){
        Intent intent = new Intent("belnoDexPlatformDownloadFileStartedIntentAction");
        intent.putExtra("belnoDexPlatformDownloadFileTagIntentExtra", filePath);
        intent.putExtra("belnoDexPlatformIntentDownloadFileExtra", urlPath);
        intent.putExtra("belnoDexPlatformDownloadFileContentLengthIntentExtra", filesize);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyDownloadFinished(String filePath, String urlPath){
        Intent intent = new Intent("belnoDexPlatformDownloadFileFinishedIntentAction");
        intent.putExtra("belnoDexPlatformDownloadFileTagIntentExtra", filePath);
        intent.putExtra("belnoDexPlatformIntentDownloadFileExtra", urlPath);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyDownloadFailed(String filePath, String urlPath, String errorMessage){
        Intent intent = new Intent("belnoDexPlatformDownloadFileFinishedWithErrorsIntentAction");
        intent.putExtra("belnoDexPlatformDownloadFileTagIntentExtra", filePath);
        intent.putExtra("belnoDexPlatformIntentDownloadFileExtra", urlPath);
        intent.putExtra("belnoDexPlatformDownloadFileErrorMessageIntentExtra", errorMessage);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * Progress goes out twice, as the int value and as a float percentage, both sent as given with
     * no calculation here.
     */
    public void notifyDownloadProgress(String filePath, String urlPath, int progress, float percentage){
        Intent intent = new Intent("belnoDexPlatformDownloadFileProgressIntentAction");
        intent.putExtra("belnoDexPlatformDownloadFileTagIntentExtra", filePath);
        intent.putExtra("belnoDexPlatformIntentDownloadFileExtra", urlPath);
        intent.putExtra("belnoDexPlatformDownloadFileProgressIntentExtra", progress);
        intent.putExtra("belnoDexPlatformDownloadFileProgressPercentageIntentExtra", percentage);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * The receiver calls onLocalMethodInvoked with this name and list only when neither state key
     * is present on the intent.
     */
    public void broadcastLocalEditionMethod(String methodName, ArrayList<String> parameters) {
        Intent broadcastIntent = new Intent("belnoDexPlatformActivityConnectorCompletedSectionIntentAction");
        broadcastIntent.putExtra("belnoDexPlatformActivityConnectorLocalEditionMethodName", methodName);
        broadcastIntent.putStringArrayListExtra("belnoDexPlatformActivityConnectorLocalEditionMethodParams", parameters);
        appContext.sendBroadcast(broadcastIntent, AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION);
    }

    /**
     * The advertising and campaign notices carry no extras; listeners act on the action alone.
     */
    public void notifyAdvRequestReset(){
        Intent intent = new Intent("belnoDexPlatformAdvRequestResetIntentAction");
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    public void notifyAdvRequestRefresh(){
        Intent intent = new Intent("belnoDexPlatformAdvRequestRefreshIntentAction");
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    /**
     * Like the other local notices, only receivers registered with LocalBroadcastManager in this
     * process see it.
     */
    public void notifyCampaignLaunch(){
        Intent intent = new Intent("belnoDexPlatformCampaignLaunchIntentAction");
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

}
