// Replacement for the app's backend: one Jetty server on 127.0.0.1 serving, over HTTPS (port 443 by default),
// consult.example's REST API under /api/v1/, the logo files and the payment gateway stand-in under /gapi/, and on
// port 80 the calls server (CallsServer). The HTTPS certificate is the keystore that stubs/server/pom.xml makes
// (target/consult.example.p12), which the test JVMs also take as their trust store (javax.net.ssl.trustStore).
package tj.agroinform.server

import java.nio.ByteBuffer
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ssl.SslContextFactory

class BackendServer {
    lateinit var backend: Backend
        private set
    lateinit var calls: CallsServer
        private set
    private var server: Server? = null

    fun start(port: Int = 80, tlsPort: Int = 443) {
        backend = Backend()
        PaymentGateway.reset()
        val s = Server()
        s.addConnector(ServerConnector(s).apply { host = "127.0.0.1"; this.port = port })
        val tls = SslContextFactory.Server().apply {
            setKeyStorePath(System.getProperty("javax.net.ssl.trustStore"))
            setKeyStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"))
        }
        s.addConnector(ServerConnector(s, tls).apply { host = "127.0.0.1"; this.port = tlsPort })
        calls = CallsServer(backend)
        s.handler = Handler.Sequence(calls.webSocket(s), object : Handler.Abstract() {
            override fun handle(request: Request, response: Response, callback: Callback) = serve(request, response, callback)
        }, calls.rest)
        s.start()
        server = s
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun serve(request: Request, response: Response, callback: Callback): Boolean {
        val path = request.httpURI.path
        val json = "application/json; charset=utf-8"
        val zip = Regex("/logo_(\\d+)\\.zip").matchEntire(path)
        if (!request.isSecure) return false // the backend and the gateway answer over HTTPS only
        val (status, type, bytes) = when {
            path.startsWith("/api/v1/") -> backend.api(request.method, path.removePrefix("/api/v1/"),
                Content.Source.asString(request), request.headers[HttpHeader.AUTHORIZATION])
                .let { Triple(it.first, json, it.second.toString().toByteArray()) }
            path == "/gapi/StartSession" && request.method == "POST" -> PaymentGateway.startSession(Content.Source.asString(request))
                .let { Triple(it.first, json, it.second.toString().toByteArray()) }
            path == "/images/company-logo.png" -> Triple(200, "image/png", backend.defaultLogo)
            zip != null -> Triple(200, "application/zip", backend.logoZip(zip.groupValues[1].toInt()))
            else -> return false
        }
        response.status = status
        response.headers.put(HttpHeader.CONTENT_TYPE, type)
        response.write(true, ByteBuffer.wrap(bytes), callback)
        return true
    }
}

fun main(args: Array<String>) {
    BackendServer().start(args.firstOrNull()?.toInt() ?: 80)
}
