package it.galvalia.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest : HostedTest() {
    @Test
    fun qrAndServerUrlRules() {
        val url = "https://gateway.example/functions/v1/smsgw-device"
        assertEquals(url to "ABC123", Api.parseQr("""{"url":"$url","code":"ABC123"}"""))
        assertNull(Api.parseQr("""{"url":"http://gateway.example/f","code":"ABC123"}"""))
        assertNull(Api.parseQr("""{"url":"$url"}"""))
        assertNull(Api.parseQr("ABC123"))
        assertFalse(Api.isAllowedUrl("HTTPS://backend.example/f"))
        assertFalse(Api.isAllowedUrl("https://backend.example.evil/f"))
    }

    @Test
    fun apiMapsErrorBodies() {
        val known = assertThrows(ApiException::class.java) { Api(Api.DEFAULT_URL, "unknown").jobs(1) }
        assertEquals(listOf(401, "unauthorized"), listOf(known.http, known.code))
        // Outside the device API the stand-in answers with no JSON error body.
        val plain = assertThrows(ApiException::class.java) { Api("https://backend.example/other").jobs(1) }
        assertEquals(listOf(404, "http_404", "errore del server (404)"), listOf(plain.http, plain.code, plain.message))
    }

    @Test
    fun agoAcrossItsRanges() {
        val now = 1_000_000_000_000L
        assertEquals(
            listOf("in attesa", "adesso", "adesso", "pochi secondi fa", "un minuto fa", "2 min fa", "2 h fa", "3 g fa"),
            listOf(0L, now + 5_000, now - 14_000, now - 30_000, now - 90_000, now - 150_000, now - 7_300_000, now - 3 * 86_400_000L)
                .map { ago(it, now) },
        )
    }

    @Test
    fun mergeSimsPrecedenceAndServerFallback() {
        val local = listOf(SimInfo(0, 1, "A"), SimInfo(1, 2, "B"), SimInfo(2, 3, "C"))
        val server = listOf(SimState(0, enabled = true, sent_today = 4, daily_limit = 50), SimState(1, enabled = false))
        val merged = mergeSims(local, server, mapOf(0 to false))
        assertEquals(listOf(false, false, true), merged.map { it.enabled })
        assertEquals(listOf(4, 0, 0), merged.map { it.sentToday })
        assertEquals(listOf(50, null, null), merged.map { it.dailyLimit })

        val fallback = mergeSims(emptyList(), listOf(SimState(0, number = "+39"), SimState(1, state = "absent")), emptyMap())
        assertEquals(listOf(0 to "+39"), fallback.map { it.slot to it.number })
    }

    @Test
    fun pendingQueueRemovesByIdAndStatusAndKeepsNewest500() {
        Store.addPending(ctx, StatusUpdate("a", "sent", at = "t"))
        Store.addPending(ctx, StatusUpdate("a", "delivered", at = "t"))
        Store.removePending(ctx, listOf(StatusUpdate("a", "sent", at = "x")))
        assertEquals(listOf("delivered"), Store.pending(ctx).map { it.status })

        repeat(501) { Store.addPending(ctx, StatusUpdate("$it", "sent", at = "t")) }
        assertEquals(500, Store.pending(ctx).size)
        assertEquals("1", Store.pending(ctx).first().id)
        repeat(301) { Store.addInbound(ctx, InboundSms("$it", "+39", "x", "t")) }
        assertEquals(listOf(300, "1"), Store.inbound(ctx).let { listOf(it.size, it.first().id) })
    }

    @Test
    fun logMasksNumbersAndUpdatesInPlace() {
        Store.log(ctx, "a", "+393331234567", "sending")
        Store.log(ctx, "b", "1234", "sending")
        Store.log(ctx, "a", null, "sent")
        assertEquals(listOf("b" to "1234", "a" to "•••567"), Store.recent(ctx).map { it.id to it.to })
        assertEquals("sent", Store.recent(ctx)[1].status)
    }
}
