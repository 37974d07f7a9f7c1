/*
 * Delegates to StickKey.locateCfg on the cached file, giving a pair of longs or null.
 */
package net.midevio.sessions.app.ui

import kotlin.Pair
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.StickKey

internal fun locateStickCfg(c: RestoreImage.Cached): Pair<Long, Long>? = StickKey.locateCfg(c.file)
