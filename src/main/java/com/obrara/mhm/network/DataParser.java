package com.obrara.mhm.network;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the fields of a server answer. It is called once for each top-level field of the JSON object,
 * with jp on the first token of the field's value, and leaves jp on the value's last token.
 */
public interface DataParser {
	/**
	 * fieldName is never "Result", because NetworkManager reads that field itself.
	 */
	void parse(String fieldName, JsonParser jp) throws IOException;
}
