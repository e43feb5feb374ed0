/*
 * Outcome of one delivery run; on FAILURE the job asks to be retried.
 */
package com.drabeza.faster.sdk.analytics.worker.request

enum class ExecutionState {
    SUCCESS,
    FAILURE
}
