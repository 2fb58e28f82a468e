// Stand-in for the Velocity API: only what Camera Circles calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
