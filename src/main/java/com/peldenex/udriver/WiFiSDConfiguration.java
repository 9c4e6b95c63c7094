package com.peldenex.udriver;

/**
 * Marks the classes that take part in the card's configuration; it has no members.
 */
public interface WiFiSDConfiguration {
}
