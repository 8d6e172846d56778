// Stand-in for the Elbedor server (not part of the app): the media files (place images, avatars,
// camera stills) that the API names by relative paths such as /media/places/1.png, drawn as small
// PNGs - a solid colour per path, with a band whose place follows the still's "v" query.
package elbedorserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object Media {
    private const val WIDTH = 160
    private const val HEIGHT = 90
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /** A PNG for [path] (without query) and still number [still]. */
    fun png(path: String, still: Long): ByteArray = cache.getOrPut("$path#$still") {
        if (cache.size > 2000) cache.clear()
        draw(path, still)
    }

    private fun draw(path: String, still: Long): ByteArray {
        val square = path.contains("/avatars/")
        val width = if (square) 96 else WIDTH
        val height = if (square) 96 else HEIGHT
        val hue = ((path.hashCode().toLong() and 0xffffffffL) % 360) / 360f
        val base = Color.getHSBColor(hue, 0.55f, 0.80f)
        val band = Color.getHSBColor(hue, 0.35f, 0.95f)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.color = base
            g.fillRect(0, 0, width, height)
            if (path.contains("/cameras/")) {
                val x = ((still * 17) % width).toInt()
                g.color = band
                g.fillRect(x, 0, width / 8, height)
            }
        } finally {
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
