/*
 * Exposes a single boolean flag, parsed from the literal "true" when the class loads.
 */
package com.velrilio.solacelib;

/**
 * 功能開關。
 */
public final class FeatureFlags {

	public static final boolean enabled = Boolean.parseBoolean("true");
}
