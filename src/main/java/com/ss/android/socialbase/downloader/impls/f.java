/*
 * Builds a request from the URL and headers, gets a call from the client that downloader.b_2.n()
 * returns and runs call.b() at once. It then returns an i.c wrapper whose methods read from that
 * response or act on that call. Any Throwable, checked or not, reaches the caller unwrapped
 * through sneakyThrow.
 */
package com.ss.android.socialbase.downloader.impls;

import a.ac;
import a.ae;
import a.z;

import java.io.IOException;
import java.util.List;

public class f implements com.ss.android.socialbase.downloader.i.d {
    @Override
    public com.ss.android.socialbase.downloader.i.c a(String str, List<com.ss.android.socialbase.downloader.g.e> list) {
        try {
            z client = com.ss.android.socialbase.downloader.downloader.b_2.n();
            // A null client or a null response becomes an IOException, which the catch below
            // rethrows unchanged.
            if (client == null) {
                throw new IOException("can't get httpClient");
            }
            ac.a_2 builder = new ac.a_2().a(str).b();
            // A null or empty header list adds no headers; each value passes through m.f.f before
            // it is added.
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
            // When m.c.a(2097152) is true the response is closed before the wrapper is returned,
            // and the wrapper still holds that closed response.
            if (com.ss.android.socialbase.downloader.m.c.a(2097152)) {
                response.close();
            }
            return new com.ss.android.socialbase.downloader.i.c() {
                @Override
                public String a(String str) {
                    return response.b(str);
                }

                @Override
                public int b() {
                    return response.c();
                }

                @Override
                public void c() {
                    if (call != null && !call.e()) {
                        call.c();
                    }
                }
            };
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
