/*
 * The listener that PrintController reports a job's progress to: phase changes for prints and tape
 * feeds, a print suspended by a device error, and aborts with their communication and device error
 * causes.
 */
package com.epson.lwprint.sdk;

/**
 * Receives the progress and the end of a print or a tape feed.
 * Print phases: 1 prepare, 2 processing, 3 waiting for the print's end, 4 complete.
 */
public interface LWPrintCallback {

    void onChangePrintOperationPhase(LWPrint lwprint, int phase);

    /**
     * PrintController sends this while a device error holds a print; the job waits until
     * resumeOfPrint or cancelPrint.
     */
    void onSuspendPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors);

    void onAbortPrintOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors);

    void onChangeTapeFeedOperationPhase(LWPrint lwprint, int phase);

    void onAbortTapeFeedOperation(LWPrint lwprint, int causeCommunicationErrors, int causeDeviceErrors);
}
