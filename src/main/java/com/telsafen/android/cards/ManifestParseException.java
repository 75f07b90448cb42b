package com.telsafen.android.cards;

/**
 * A manifest value could not be parsed.
 */
@SuppressWarnings("serial")
public class ManifestParseException extends Exception {
}
