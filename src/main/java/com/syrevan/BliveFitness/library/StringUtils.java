package com.syrevan.BliveFitness.library;

import java.text.Normalizer;

public class StringUtils {

	/** "João Simões" gives "Joao Simoes". */
	public static String stripAccents(String s) {
		// NFD splits a letter from its accent marks, and \p{M} then drops the marks. A letter with
		// no decomposition, like "ø", stays as it is.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
