/*
 * The two states a health source reports from its status check.
 */
package lol.vibeoverflow.gramochi.companion

enum class HealthStatus { AVAILABLE, NEEDS_INSTALL }
