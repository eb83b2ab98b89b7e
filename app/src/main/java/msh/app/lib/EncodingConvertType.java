package msh.app.lib;

/**
 * Charset of a body part after a template went into it: UTF-8 as the templates are, or the part's
 * own charset.
 */
public enum EncodingConvertType {
	ENCODING_FROM_TEMPLATE,
	ENCODING_FROM_MESSAGE
}
