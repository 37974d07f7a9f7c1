package net.midevio.sessions.app.recover

/**
 * What a download attempt means for the screen. Pure.
 *
 * AwaitingCosign counts as OK, an Unreachable attempt is retried while [attempt] is below
 * [maxAttempts], and anything else has failed.
 */
fun fetchVerdict(r: Result<Any?>, attempt: Int, maxAttempts: Int = 20): FetchVerdict =
    r.fold(
        onSuccess = { FetchVerdict.OK },
        onFailure = { e ->
            when {
                // This is checked first, so it is always OK regardless of the attempt count.
                e is RestoreImage.AwaitingCosign -> FetchVerdict.OK
                // With the default of 20, attempts 1 to 19 retry and attempt 20 fails.
                e is RestoreImage.Unreachable && attempt < maxAttempts -> FetchVerdict.RETRY
                else -> FetchVerdict.FAILED
            }
        },
    )
