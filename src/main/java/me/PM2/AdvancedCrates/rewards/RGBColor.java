package me.PM2.AdvancedCrates.rewards;

/** A red, green, blue colour (0-255 each) of a leather armour piece or potion. */
public class RGBColor {
	private final int r;
	private final int g;
	private final int b;

	/**
	 * The 0-255 range is not checked. Values are stored as passed.
	 */
	public RGBColor(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public int getR() {
		return r;
	}

	public int getG() {
		return g;
	}

	public int getB() {
		return b;
	}
}
