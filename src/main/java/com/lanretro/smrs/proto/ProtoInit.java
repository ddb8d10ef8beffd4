package com.lanretro.smrs.proto;

/**
 * Not instantiable; it exists only to host the shared init hook.
 */
public final class ProtoInit {
  private ProtoInit() {
  }

  // Called from the static initializer of each message class; does nothing.
  public static void init() {
  }
}
