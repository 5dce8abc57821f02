/*
 * Nine trend phases, each with a full label, a short label and an icon. Several phases share the
 * same labels, so formatted text cannot tell STEADY_FALL from PEAKED_TURNING_DOWN.
 */
package org.sollano.ratemath

enum class TrendPhase(
    /** Full label shown in the trend line (e.g. "Going up"). */
    val displayLabel: String,
    /** Short label used in notification subtext (e.g. "Going up"). */
    val chipLabel: String,
    val icon: String,
) {
    STABLE("Steady", "Steady", "→"),
    STEADY_RISE("Going up", "Going up", "↗"),
    /**
     * This shares its labels with STEADY_RISE and differs from it only in the icon.
     */
    ACCELERATING_RISE("Going up", "Going up", "↑"),
    LEVELING_OFF_RISE("Leveling out", "Leveling out", "→"),
    PEAKED_TURNING_DOWN("Going down", "Going down", "↘"),
    STEADY_FALL("Going down", "Going down", "↘"),
    ACCELERATING_FALL("Dropping fast", "Dropping fast", "↓"),
    LEVELING_OFF_FALL("Leveling out", "Leveling out", "→"),
    BOTTOMED_TURNING_UP("Going up", "Going up", "↗"),
}
