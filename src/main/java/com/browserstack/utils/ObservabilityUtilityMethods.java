/*
 * Adds nothing of its own and exposes the UtilityMethods static helpers under this name.
 */
package com.browserstack.utils;

public class ObservabilityUtilityMethods extends UtilityMethods {
}
