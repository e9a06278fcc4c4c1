package com.quavitec.intelligent.privacy.sentinel.models.containers;

/**
 * A connection shared between apps, as listed in ModelContainer.shared.
 */
public class SharedConnection {
}
