package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.GrantResult
import net.midevio.sessions.core.Rescue
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

private fun openHost(
    scope: CoroutineScope,
    step: MutableState<RescueStep>,
    open: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    app: AppHost,
    relay: RescueRelay,
    host: RescueHost,
    typed: String,
) {
    // A grant already in flight blocks a second tap, which would sign again and ask for another
    // touch.
    if (stepOf(step) is RescueStep.Busy) return

    // Already granted inside this hold: open the terminal again with no new grant and no second
    // touch.
    RescueHold.current()?.let { held ->
        if (held.host.id == host.id) {
            setOpen(open, held.host to held.channel)
            return
        }
    }

    // A host with no known fingerprint cannot be granted against. Refuse before signing rather
    // than after a touch.
    if (!Rescue.printable(host.host.fp)) {
        setStep(step, RescueStep.Problem("That server reported no usable fingerprint, so it cannot be granted."))
        return
    }
    scope.launch {
        setStep(step, RescueStep.Busy("Waiting for Amber…"))
        // Recorded with the hold only when the host actually granted.
        var grantedAt = 0L
        runCatching {
            val me = hostSigner(app)
            // Unix seconds; the grant expires 3600 seconds later, so now = 1000 gives expiration =
            // 4600.
            val now = System.currentTimeMillis() / 1000
            // The hold records the signing time, not the time the host answered.
            grantedAt = now
            val e2e = RescueE2e.newSecret()
            val grant =
                Rescue.unsignedGrant(
                    appPub = me.pubkey,
                    hostPub = host.eph.lowercase(),
                    pairingCode = typed,
                    fp = host.host.fp,
                    appE2ePub = RescueE2e.publicHex(e2e),
                    now = now,
                    expiration = now + 3600L,
                )
            val signed = me.signEvent(grant)
            val ev = Rescue.checkSignedGrant(signed, grant)
            // The channel is bound to the signed event's id, so it can only be built after
            // signing; a missing id throws inside runCatching and ends as a Problem.
            val chan = RescueE2e.appChannel(e2e, host.eph.lowercase(), ev["id"]!!.jsonPrimitive.content)
            setStep(
                step,
                RescueStep.Busy(
                    "Asking ${host.host.hostname.ifBlank { host.id }} to open… " +
                        "If a security key is plugged into it, touch it now.",
                ),
            )
            // The relay exchange runs off the main thread; only a Granted verdict opens the
            // terminal and is kept in the hold.
            val verdict = withContext(Dispatchers.IO) { performGrant(relay, host, signed) }
            verdict to chan
        }
            .onSuccess { (verdict, chan) ->
                when (verdict) {
                    is GrantResult.Granted -> {
                        setStep(step, RescueStep.Idle)
                        setOpen(open, host to chan)
                        RescueHold.keep(host, chan, grantedAt)
                    }
                    is GrantResult.Refused -> setStep(step, RescueStep.Problem(verdict.reason))
                }
            }
            .onFailure { setStep(step, RescueStep.Problem(it.message ?: "The grant could not be sent.")) }
    }
}
/**
 * The pairing code is derived from the host's ephemeral key instead of being typed.
 */
private fun onOpenHost(
    host: RescueHost,
    scope: CoroutineScope,
    step: MutableState<RescueStep>,
    open: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    app: AppHost,
    relay: RescueRelay,
) = openHost(scope, step, open, app, relay, host, Rescue.pairingCode(host.eph))
