/*
 * Unknown JSON keys are skipped, and each value in colors is built by ColorInfo's deserializer.
 */
package net.apps.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A UI theme as read by GlobalUtils.readThemeFrom: its name and its named colors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThemeInfo {

	public String name;
	public Map<String, ColorInfo> colors;
}
