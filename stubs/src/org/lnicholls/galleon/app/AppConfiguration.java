package org.lnicholls.galleon.app;

/** Stand-in for Galleon's application configuration: the type of each application's settings. */
public interface AppConfiguration {
}
