/*
 * Four Roboto font styles, each holding a font name string returned by getFont.
 */
package ru.pelraro.uikit.view;

public enum Fonts {
	ROBOTO_BOLD_TTF("Roboto-Bold"), ROBOTO_REGULAR_TTF("Roboto-Regular"), FONT_ROBOTO_MEDIUM(
			"Roboto-Medium"), ROBOTO_LIGHT_TTF("Roboto-Light");

	private String fontName;

	Fonts(String fontName) {
		this.fontName = fontName;
	}

	public String getFont() {
		return this.fontName;
	}
}
