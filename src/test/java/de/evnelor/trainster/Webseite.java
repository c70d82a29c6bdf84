/*
 * Serves a local folder over HTTPS on localhost for the tests, with a fresh certificate that the
 * process trusts. Each request path is mapped onto a file below the folder: found files are
 * returned whole and any other path gets 404. The server counts requests, and tests use that count
 * to check how many downloads took place.
 */
package de.evnelor.trainster;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** Die Webseite, die Fassungen veröffentlicht: ein Ordner, über HTTPS auf localhost */
final class Webseite implements Closeable {

    final MockWebServer server = new MockWebServer();

    Webseite(File ordner) throws IOException {
        // A new certificate for localhost is generated on each construction, so no key material is
        // kept between runs.
        HeldCertificate zertifikat = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(zertifikat).build().sslSocketFactory());
        // Replaces the process-wide default for HttpsURLConnection, so every later HTTPS
        // connection in this JVM trusts only this certificate. The setting outlives close.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(zertifikat.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest anfrage) {
                // The encoded URL path is appended to the folder; /b1/index.html maps to
                // ordner/b1/index.html.
                File datei = new File(ordner, anfrage.getUrl().encodedPath());
                try {
                    return new MockResponse.Builder()
                            .body(new Buffer().write(Files.readAllBytes(datei.toPath()))).build();
                } catch (IOException e) {
                    // Any read failure, a missing file or a directory, answers 404.
                    return new MockResponse.Builder().code(404).build();
                }
            }
        });
        server.start();
    }

    /** Die Adresse, die „lade" als basis bekommt */
    String basis() {
        // The root URL with a trailing slash, to which callers append a folder name.
        return server.url("/").toString();
    }

    @Override
    public void close() {
        server.close();
    }
}
