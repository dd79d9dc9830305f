/*
 * Builds a request from the URL and headers as f does, but without f's extra b() on the builder,
 * then runs call.b() at once. When the response has a body, it returns an i.e wrapper that exposes
 * the body stream, ungzipped when needed, reads values from the response, and releases the body
 * and the call. Unlike f, failures are declared as IOException rather than rethrown unchecked, and
 * a missing body yields null instead of a wrapper.
 */
package com.ss.android.socialbase.downloader.impls;

import a.ac;
import a.ae;
import a.af;
import a.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class g implements com.ss.android.socialbase.downloader.i.f {
    @Override
    public com.ss.android.socialbase.downloader.i.e a(int i, String str,
            List<com.ss.android.socialbase.downloader.g.e> list) throws IOException {
        z client = com.ss.android.socialbase.downloader.downloader.b_2.n();
        if (client == null) {
            throw new IOException("can't get httpClient");
        }
        ac.a_2 builder = new ac.a_2().a(str);
        // A null or empty list adds no headers.
        if (list != null && list.size() > 0) {
            for (com.ss.android.socialbase.downloader.g.e header : list) {
                builder.b(header.a(), com.ss.android.socialbase.downloader.m.f.f(header.b()));
            }
        }
        final a.e call = client.a(builder.d());
        final ae response = call.b();
        if (response == null) {
            throw new IOException("can't get response");
        }
        // A null body skips the wrapper and the method returns null, leaving the response and call
        // as they are, so callers must handle a null result.
        final af body = response.h();
        if (body != null) {
            InputStream stream = body.d();
            String encoding = response.b("Content-Encoding");
            // Decompresses only when Content-Encoding is "gzip" (any case) and the stream is not
            // already a GZIPInputStream, so data is never inflated twice. The GZIPInputStream
            // constructor reads the gzip header, so a malformed body throws IOException here,
            // after the body is closed and the call cancelled.
            final InputStream inputStream;
            try {
                inputStream = encoding != null && "gzip".equalsIgnoreCase(encoding)
                        && !(stream instanceof GZIPInputStream) ? new GZIPInputStream(stream) : stream;
            } catch (IOException e) {
                body.close();
                call.c();
                throw e;
            }
            // The wrapper captures the possibly decompressed stream, so a() returns the same
            // instance on every call.
            return new com.ss.android.socialbase.downloader.i.e() {
                @Override
                public InputStream a() {
                    return inputStream;
                }

                @Override
                public String a(String str) {
                    return response.b(str);
                }

                @Override
                public int b() {
                    return response.c();
                }

                // c() only cancels the call, while d() also closes the body; d() swallows any
                // Throwable, so releasing twice or after a failure never throws.
                @Override
                public void c() {
                    if (call != null && !call.e()) {
                        call.c();
                    }
                }

                @Override
                public void d() {
                    try {
                        if (body != null) {
                            body.close();
                        }
                        if (call != null && !call.e()) {
                            call.c();
                        }
                    } catch (Throwable unused) {
                    }
                }
            };
        }
        return null;
    }
}
