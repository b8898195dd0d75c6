/*
 * Defines the error passed to InMobiContentClassifierListener.onClassificationFailure: a numeric
 * code from the companion constants and a readable message. The classifier builds one of these for
 * every failed call, whether its own checks fail or a ClassificationFailure outcome carries the
 * code and message.
 */
package com.inmobi.ads

/**
 * Describes why [InMobiContentClassifier.classifyContent] did not produce a
 * classification.
 *
 * @property code The specific error.
 * @property message A description of the error.
 */
public class InMobiContentClassificationError(public val code: Int, public val message: String) {
    /**
     * Codes are plain Int constants that fill the code field. Nothing ties an instance to this
     * set, so a listener should expect codes that are not listed here.
     */
    public companion object {
        /** `classifyContent()` was called before `InMobiSdk.init()` completed. */
        public const val SDK_NOT_INITIALIZED: Int = 1

        /** Content classification is not enabled for this app. */
        public const val FEATURE_DISABLED: Int = 2

        /**
         * The content contained no usable text: no entry contained English letters or digits.
         */
        public const val INVALID_INPUT: Int = 3

        /**
         * Too many classification requests are pending, or a `classifyContent()` call is already in
         * progress on this classifier. Retry later.
         */
        public const val ML_BUSY: Int = 4

        public const val INVALID_STATE: Int = 5

        /** `classifyContent()` was called while the container app was in the background. */
        public const val APP_IN_BACKGROUND: Int = 6

        /**
         * In the classifier, the codes from here through UNSUPPORTED_DEVICE, together with
         * INVALID_STATE, are never passed in directly. They can only reach the listener as the
         * code of a ClassificationFailure outcome.
         */
        public const val LOCAL_MODEL_UNAVAILABLE: Int = 7

        public const val INFERENCE_TIMEOUT: Int = 8

        public const val INFERENCE_FAILED: Int = 9

        public const val INVALID_MODEL_OUTPUT: Int = 10

        public const val NO_INTEREST_FOUND: Int = 11

        public const val CANCELLED_BACKGROUND: Int = 12

        /** An unexpected internal SDK error occurred. Retry later. */
        public const val INTERNAL_ERROR: Int = 13

        public const val QUEUE_TIMEOUT: Int = 14

        public const val UNSUPPORTED_OS: Int = 15

        public const val UNSUPPORTED_DEVICE: Int = 16
    }
}
