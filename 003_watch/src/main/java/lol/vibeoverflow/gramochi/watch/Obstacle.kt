/*
 * Holds one obstacle's kind, size, bottom offset and sway, with a changeable horizontal position.
 */
package lol.vibeoverflow.gramochi.watch

class Obstacle(
    val kind: String,
    var x: Double,
    val w: Double,
    val h: Double,
    val bottom: Double,
    val sway: Double,
)
