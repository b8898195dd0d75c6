package com.inmobi.ads

/**
 * Callbacks delivered by [InMobiContentClassifier].
 *
 * No callback is delivered after the classifier has been destroyed.
 */
public interface InMobiContentClassifierListener {
    /**
     * The classification completed and matched an IAB category.
     *
     * @param classifier The classifier instance that produced [result].
     * @param result The matched IAB category, keywords, and the classified content.
     */
    public fun onClassificationSuccess(
        classifier: InMobiContentClassifier,
        result: InMobiContentClassificationResult,
    )

    /**
     * The classification did not produce a result.
     *
     * @param classifier The classifier instance that produced [error].
     * @param error The [InMobiContentClassificationError] describing the failure.
     */
    public fun onClassificationFailure(
        classifier: InMobiContentClassifier,
        error: InMobiContentClassificationError,
    )
}
