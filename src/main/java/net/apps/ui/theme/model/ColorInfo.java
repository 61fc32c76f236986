/*
 * Jackson reads each color string through ColorDeserializer. It checks the shape, parses the hex
 * digits and hands out one shared ColorInfo per distinct text from a static cache guarded by its
 * own lock.
 */
package net.apps.ui.theme.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A theme color, written in JSON as "#RRGGBB" or "#AARRGGBB".
 */
@JsonDeserialize(using = ColorInfo.ColorDeserializer.class)
public class ColorInfo {

	public final int argb;

	public ColorInfo(int argb) {
		this.argb = argb;
	}

	/**
	 * Equal color texts within one theme give the same ColorInfo; resetColors starts a new theme.
	 */
	public static class ColorDeserializer extends JsonDeserializer<ColorInfo> {

		private static final Map<String, ColorInfo> sColors = new HashMap<String, ColorInfo>();

		public static void resetColors() {
			synchronized (sColors) {
				sColors.clear();
			}
		}

		@Override
		public ColorInfo deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			String text = p.getValueAsString();
			// Only the leading # and the length are checked here. Anything else goes to Jackson's
			// problem handling, which throws unless a registered handler supplies a value.
			if (text == null || !text.startsWith("#") || (text.length() != 7 && text.length() != 9))
				return (ColorInfo) ctxt.handleWeirdStringValue(ColorInfo.class, text, "not a #RRGGBB color");
			synchronized (sColors) {
				ColorInfo c = sColors.get(text);
				if (c == null) {
					long v = Long.parseLong(text.substring(1), 16);
					// Six digits carry no alpha, so the color is forced opaque: "#FF0000" becomes
					// 0xFFFF0000.
					if (text.length() == 7)
						v |= 0xFF000000L;
					c = new ColorInfo((int) v);
					sColors.put(text, c);
				}
				return c;
			}
		}
	}
}
