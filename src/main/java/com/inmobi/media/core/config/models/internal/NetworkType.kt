/*
 * Holds batching settings for two cases, Wi-Fi and all other networks; each set can check itself
 * against an available batch size.
 */
package com.inmobi.media.core.config.models.internal

import com.inmobi.media.annotations.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
internal class NetworkType {
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wifi: NetworkConfig
    lateinit var others: NetworkConfig

    /* Represents mandatory fields of config for each network type
     */
    @KeepFieldsAndConstructors
    internal class NetworkConfig {
        var minBatchSize: Int = 0
        var maxBatchSize: Int = 0
        var retryInterval: Long = 0

        fun isValidFor(batchSizeAvailable: Int): Boolean {
            // Valid only when 0 < minBatchSize <= maxBatchSize <= batchSizeAvailable and
            // retryInterval > 0; for example, min 1 and max 10 with 5 available fails.
            return maxBatchSize <= batchSizeAvailable &&
                retryInterval > 0 &&
                maxBatchSize > 0 &&
                minBatchSize > 0 &&
                minBatchSize <= maxBatchSize
        }
    }
}
