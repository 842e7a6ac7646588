package de.solretec.teamversion.edge.controller.rest.service.helper;

public enum ExportAttachmentsOption {
	None, CompressedImages, Images, All;

	/**
	 * Matching is exact and case-sensitive. Any unknown text, e.g. "All", maps to None. A null
	 * value throws NullPointerException.
	 */
	public static ExportAttachmentsOption parseValue(String value) {
		return switch (value) {
			case "compressed" -> CompressedImages;
			case "images" -> Images;
			case "all" -> All;
			default -> None;
		};
	}
}
