package eu.chainfire.supersu;

/**
 * Declares no members; the state codes are int constants in DetectionActivity.
 */
interface DetectionActivity$STATE {
}
