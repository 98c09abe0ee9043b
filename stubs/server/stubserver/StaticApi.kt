// Stand-in for the app's backend and the card-token service: card tokens (mpn/GetToken), generated placeholder images (PNG) and the seed's pages.
package stubserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.YearMonth
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class StaticApi(private val server: BackendServer) {
    private val state get() = server.state

    /** GET mpn/GetToken?card=…&limit=YYMM&sec=…: the whole body is the token; a bad card gets 400. */
    fun cardToken(q: Map<String, String>): Answer {
        val card = q["card"]?.replace(" ", "") ?: ""
        val limit = q["limit"] ?: ""
        val sec = q["sec"] ?: ""
        if (!Regex("[0-9]{13,19}").matches(card) || !luhn(card)) return Answer.text(400, "invalid card number")
        val expiry = Regex("([0-9]{2})([0-9]{2})").matchEntire(limit)?.destructured
            ?.let { (yy, mm) -> mm.toInt().takeIf { it in 1..12 }?.let { YearMonth.of(2000 + yy.toInt(), it) } }
        if (expiry == null || expiry.isBefore(YearMonth.now())) return Answer.text(400, "invalid expiry")
        if (!Regex("[0-9]{3,4}").matches(sec)) return Answer.text(400, "invalid security code")
        val token = CardToken("tok" + state.randomHex(16), card.takeLast(4), limit, card)
        state.cardTokens[token.token] = token
        return Answer.text(200, token.token)
    }

    private fun luhn(digits: String): Boolean = digits.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

    /** GET images/<kind>/<id>.png: one solid shape on a clear ground, its colour picked by the id. */
    fun image(path: String): Answer {
        val m = Regex("images/([a-z]+)/([A-Za-z0-9_-]+)\\.png").matchEntire(path) ?: return Answer.text(404, "no such image")
        val (kind, id) = m.destructured
        val (w, h) = when (kind) {
            "car" -> 160 to 96
            "banner" -> 480 to 160
            else -> 96 to 96
        }
        val colour = PALETTE[Math.floorMod(id.toIntOrNull() ?: id.hashCode(), PALETTE.size)]
        return Answer(200, "image/png", png(w, h, colour))
    }

    /** GET of a page the seed holds (e.g. Pages/Terms/terms.html). */
    fun page(path: String): Answer {
        val html = state.seed.path("pages").path(path).textOrNull() ?: return Answer.text(404, "not found: $path")
        return Answer.html(200, html)
    }

    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z ->
            for (y in 0 until h) {
                z.write(0)
                for (x in 0 until w) {
                    val inside = x in w / 10 until w - w / 10 && y in h / 8 until h - h / 8
                    if (inside) z.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), -1))
                    else z.write(ByteArray(4))
                }
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 6, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private companion object {
        /** Colours far enough apart to tell the pictures apart. */
        val PALETTE = intArrayOf(0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x3949AB)
    }
}
