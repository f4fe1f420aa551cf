/*
 * Declares the hook through which a component injects fields into a BroadcastService.
 */
package com.pelranor.guidewave.service;

public interface BroadcastService_GeneratedInjector {
  void injectBroadcastService(BroadcastService broadcastService);
}
