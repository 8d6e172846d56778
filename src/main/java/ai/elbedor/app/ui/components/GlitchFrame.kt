/*
 * Models one glitch-effect frame as horizontal bands, each with a sideways shift, plus a ghost
 * offset, ghost lift and opacity; Calm is the still frame and random draws a disturbed one scaled
 * by intensity.
 */
package ai.elbedor.app.ui.components

import kotlin.random.Random

/** Один рассчитанный кадр глитч-эффекта. */
internal data class GlitchFrame(
    /** Полосы разрыва по высоте (у каждой нулевой или ненулевой сдвиг). */
    val slices: List<Slice>,
    val ghostOffset: Float,
    val ghostLift: Float,
    val opacity: Float,
) {
    internal data class Slice(val top: Float, val bottom: Float, val shift: Float)

    companion object {
        val Calm = GlitchFrame(
            slices = listOf(Slice(top = 0f, bottom = 1f, shift = 0f)),
            ghostOffset = 0f,
            ghostLift = 0f,
            opacity = 1f,
        )

        fun random(intensity: Double, random: Random = Random.Default): GlitchFrame {
            // Из 3-7 случайных границ собираются полосы разрыва по всей высоте,
            // каждая с вероятностью 0.55 получает случайный сдвиг.
            val boundaries = List(random.nextInt(3, 8)) { random.nextDouble(0.05, 0.95).toFloat() }
                .let { ((it + listOf(0f, 1f)).sorted()) }
            // The shift range grows linearly with intensity: intensity 0 gives ±3 and intensity 1
            // gives ±14.
            val maxShift = 3.0 + 11.0 * intensity
            // Bands thinner than 0.01 of the height are dropped, so that strip gets no slice.
            val slices = boundaries.zipWithNext()
                .filter { (top, bottom) -> bottom - top > 0.01f }
                .map { (top, bottom) ->
                    val shift = if (random.nextDouble() < 0.55) random.nextDouble(-maxShift, maxShift).toFloat() else 0f
                    Slice(top, bottom, shift)
                }
            // With a 70% chance the ghost is offset by 1.5 to 4.5 times intensity, so at intensity
            // 0 it stays 0.
            val ghostOffset = if (random.nextDouble() < 0.7) (random.nextDouble(1.5, 4.5) * intensity).toFloat() else 0f
            // Opacity drops to 0.35 with a chance of 0.12 × intensity, for example 12% at
            // intensity 1.
            return GlitchFrame(
                slices = slices,
                ghostOffset = ghostOffset,
                ghostLift = if (ghostOffset != 0f) random.nextDouble(-0.8, 0.8).toFloat() else 0f,
                opacity = if (random.nextDouble() < 0.12 * intensity) 0.35f else 1f,
            )
        }
    }
}
