// Stand-in for the media host, written from the program's calls: the unauthenticated downloads from media.*
// hosts (restore-image pointers current.json(.sig), manifests, dr/disposability.json, dr/RECOVERY.md.age|.sig,
// apps/…/appcast.xml and installers) that SEQ1_MEDIA_BASE and SEQ1_UPDATE_FEED point here.
package net.midevio.stubs

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.routing.routing
import java.io.File

/** Serves the files under [dir] at their paths (e.g. DIR/dr/disposability.json at /dr/disposability.json). */
class MediaHost(val dir: File) {
    fun start(port: Int): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing { staticFiles("/", dir) }
    }.start(wait = false)
}
