/*
 * Opaque ARGB colour constants, all with alpha 0xFF, for the client screens; for example, the
 * vehicle panel draws waiting and empty messages in WARNING, its select prompt in MUTED and its
 * detail text in TEXT.
 */
package com.telrelin.doggiesnewvehicle.client;

/** Colour palette shared by the client screens. */
public final class DnvUiColors {
	public static final int PANEL = 0xFFD2D0C7;
	public static final int SECTION = 0xFFB8BCB0;
	public static final int INPUT = 0xFFF3F4EC;
	public static final int ACCENT = 0xFF526739;
	public static final int TEXT = 0xFF222820;
	public static final int MUTED = 0xFF41483A;
	public static final int ON_ACCENT = 0xFFF3F4EC;
	public static final int BORDER = 0xFF727B66;
	public static final int HIGHLIGHT = 0xFFF2F3EA;
	public static final int HOVER = 0xFFDDE1D3;
	public static final int SELECTED_ROW = 0xFFBAC6AA;
	public static final int DISABLED = 0xFFC4C5BD;
	public static final int SUCCESS = 0xFF235024;
	public static final int WARNING = 0xFF624506;
	public static final int ERROR = 0xFF882020;
	public static final int INFO = 0xFF20486E;

	private DnvUiColors() {
	}
}
