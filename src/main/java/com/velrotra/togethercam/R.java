package com.velrotra.togethercam;

/** @noinspection all*/
public final class R {

  public static final class color {
    public static int bg = 0x7f020002;
    private color() {}
  }

  public static final class style {
    public static int Theme_TogetherCam = 0x7f09000a;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0b0000;
    private xml() {}
  }

  private R() {}
}
