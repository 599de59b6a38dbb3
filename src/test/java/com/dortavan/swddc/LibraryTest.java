/*
 * Unit tests for the frame, conversion, logging and HTTP helpers, each feeding fixed inputs to
 * static methods and comparing the result with expected bytes, strings or numbers. Byte arrays are
 * written as int literals through bytes(). The HTTP test runs against a local MockWebServer that
 * serves its queued answers in request order, so the calls in that test must stay in the same
 * order as the enqueues.
 */
package com.dortavan.swddc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.HttpClientUtils;
import com.dortavan.swddc.utils.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The library calls: HttpClientUtils, ByteUtil and Log. */
public class LibraryTest extends AppTest {
    /**
     * Keeps only the low 8 bits of each int, so 0xAA becomes (byte) -86 and values from 0x80 to
     * 0xFF can be written as they read.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void framesCarryTheirHeadAndFrameChecks() {
        // 55 AA is followed by the length, low byte first: 0x0E is 14, the array's own size. The
        // other two frames follow the same rule, 0x11 for 17 bytes and 0x10 for 16. This frame is
        // also the one that checkData must accept.
        byte[] read = bytes(0x55, 0xAA, 0x0E, 0x00, 0x43, 0xE8, 0x02, 0x03, 0x01, 0x02, 0x01, 0x00, 0x09, 0x7D);
        assertArrayEquals(read, ByteUtil.getReadData(1, 2, 1));
        // The first argument lands at offset 9 (08) after header 03, and the payload 64 00 01 is
        // copied from offset 12. The normal frame below has header 01, command 0C and payload 84
        // 03.
        assertArrayEquals(bytes(0x55, 0xAA, 0x11, 0x00, 0x89, 0x8C, 0x02, 0x03, 0x03, 0x08, 0x01, 0x00, 0x64, 0x00,
                0x01, 0xA7, 0xC3), ByteUtil.getAPPSendWriteData(8, 1, bytes(100, 0, 1)));
        assertArrayEquals(bytes(0x55, 0xAA, 0x10, 0x00, 0xC9, 0xD9, 0x02, 0x03, 0x01, 0x0C, 0x01, 0x00, 0x84, 0x03,
                0xB3, 0xC6), ByteUtil.getNormalSendWriteData(0x0C, 1, bytes(0x84, 0x03)));
        assertTrue(ByteUtil.checkData(read));
        // Offset 9 changes from 02 to 03 while the closing check bytes stay the same, so checkData
        // must now reject the frame.
        read[9] = 0x03;
        assertFalse(ByteUtil.checkData(read));
    }

    @Test
    public void conversions() {
        // int2Byte writes high byte first, but byte2int reads the same four bytes low byte first
        // and gives 0x04030201, so the two are not inverses.
        assertArrayEquals(bytes(1, 2, 3, 4), ByteUtil.int2Byte(0x01020304));
        assertEquals(0x04030201, ByteUtil.byte2int(bytes(1, 2, 3, 4)));
        // FE FF FF FF read low byte first is 0xFFFFFFFE, which as a signed int is -2.
        assertEquals(-2, ByteUtil.byte2int(bytes(0xFE, 0xFF, 0xFF, 0xFF)));
        // The two bytes after the leading zero, 12 then 34, read high byte first give 0x1234.
        assertEquals(0x1234, ByteUtil.bytes2Int(bytes(0, 0x12, 0x34), 1, 2));
        // With a length argument, byte2int reads low byte first (34 12 gives 0x1234), while
        // byte2intL reads high byte first (12 34 56 gives 0x123456).
        assertEquals(0x1234, ByteUtil.byte2int(bytes(0x34, 0x12), 2));
        assertEquals(0x123456, ByteUtil.byte2intL(bytes(0x12, 0x34, 0x56), 3));
        // Five bytes do not fit in an int, and for that length the expected result is 0.
        assertEquals(0, ByteUtil.byte2int(bytes(1, 2, 3, 4, 5), 5));
        // The unsigned reads treat the top bit as magnitude: FF FE gives 65534, not -2, and four
        // FF bytes give 2^32 - 1 as a long.
        assertEquals(0xFFFE, ByteUtil.unsignedShortToInt(bytes(0xFF, 0xFE)));
        assertEquals(4294967295L, ByteUtil.unsignedIntToLong(bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        // Two lower-case digits per byte; an empty array gives null, not an empty string.
        assertEquals("0aff", ByteUtil.bytesToHexString(bytes(0x0A, 0xFF)));
        assertNull(ByteUtil.bytesToHexString(new byte[0]));
        assertEquals("4401", ByteUtil.getInitPassword("01"));
        // ms2Date formats in the default time zone, so the zone is pinned to UTC here (1000 ms
        // after the epoch is 00:00:01). It is restored in finally so that later tests see the
        // JVM's own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-01 00:00:01", ByteUtil.ms2Date(1000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void logNamesItsCaller() {
        // The message is logged under the tag "drivermate" with the calling class and method in
        // front, which here is this test method.
        Log.w("hello");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("drivermate").get(0);
        assertEquals("com.dortavan.swddc.LibraryTest.logNamesItsCaller(): hello", item.msg);
    }

    @Test
    public void httpHelpersPostAndGetAndThrowOnErrors() throws Exception {
        // Five answers are served in request order: POST, raw POST, a 500, a blocking GET and a
        // callback GET. Each call below consumes exactly one of them.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("raw"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("later"));
        server.start();
        try {
            assertEquals("posted", HttpClientUtils.OKpost(server.url("/a").toString(), "{\"a\":1}"));
            // takeRequest hands back the recorded requests one by one, in the order they arrived.
            RecordedRequest post = server.takeRequest();
            assertEquals("POST", post.getMethod());
            assertEquals("{\"a\":1}", post.getBody().readUtf8());
            assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));

            assertEquals("raw", HttpClientUtils.OKpostData(server.url("/b").toString(), "{}"));
            // OKpostData sends the bare media type, without the charset that OKpost adds.
            assertEquals("application/json", server.takeRequest().getHeader("Content-Type"));
            try {
                // A 500 status must surface as IOException rather than as a body. Its request is
                // still taken from the server's record.
                HttpClientUtils.OKpost(server.url("/c").toString(), "{}");
                fail("a 500 answer must throw");
            } catch (IOException expected) {
                server.takeRequest();
            }

            // execute hands back the open Response, and try-with-resources closes it after the
            // body is read.
            try (Response response = HttpClientUtils.execute(server.url("/d").toString())) {
                assertEquals("got", response.body().string());
            }
            // OKGet answers on another thread, so the callback passes its result through a
            // one-slot queue and the test waits up to 10 s. A failure puts "failed" there, so the
            // assert reports it instead of a timeout's null.
            BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
            HttpClientUtils.OKGet(server.url("/e").toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    answers.add("failed");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    answers.add(response.body().string());
                }
            });
            assertEquals("later", answers.poll(10, TimeUnit.SECONDS));
        } finally {
            // Shutting down in finally frees the port even when an assertion fails.
            server.shutdown();
        }
    }
}
