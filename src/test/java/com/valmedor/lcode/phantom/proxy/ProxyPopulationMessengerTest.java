/*
 * Checks that a population sync payload decodes to its message type, server id, counts and flag,
 * and that a cut-short payload throws instead of decoding.
 */
package com.valmedor.lcode.phantom.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ProxyPopulationMessengerTest {

    @Test
    void syncPayloadRoundTripsAndTruncationThrows() throws Exception {
        byte[] bytes = ProxyPopulationMessenger.encodeSyncPayload("lobby-1", 3, 5, true);
        // The decoded total, 8, is the two counts 3 and 5 added.
        assertEquals(new ProxyPopulationMessenger.DecodedSync("POPULATION_SYNC", "lobby-1", 3, 5, 8, true),
                ProxyPopulationMessenger.decodeSyncPayload(bytes));
        assertEquals("default", ProxyPopulationMessenger.decodeSyncPayload(
                ProxyPopulationMessenger.encodeSyncPayload(null, 0, 1, false)).serverId());
        // Dropping just the last byte is enough to make decoding throw EOFException.
        assertThrows(EOFException.class,
                () -> ProxyPopulationMessenger.decodeSyncPayload(Arrays.copyOf(bytes, bytes.length - 1)));
    }
}
