package de.solretec.teamversion.edge.controller.rest.service.helper;

public enum ExportAttachmentsOption {
	None, CompressedImages, Images, All;

	/**
	 * Matching is exact and case-sensitive. Any unknown text, e.g. "All", and null map to None.
	 */
	public static ExportAttachmentsOption parseValue(String value) {
		return switch (value == null ? "" : value) {
			case "compressed" -> CompressedImages;
			case "images" -> Images;
			case "all" -> All;
			default -> None;
		};
	}
}
