/*
 * Six serializable states a download can hold, including QUEUED, PAUSED, FAILED and REMOVING.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVING }
