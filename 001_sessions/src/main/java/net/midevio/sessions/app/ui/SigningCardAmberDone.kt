/*
 * Passes the signed string for request r, by its id, to signWithAmber and returns the SignRequest
 * it yields.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.signWithAmber

private suspend fun amberDone(
    api: SessionsApi,
    r: SignRequest,
    signed: String,
): SignRequest {
    return api.signWithAmber(r.id, signed)
}
