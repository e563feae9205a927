package com.normeno.finance;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int flaticon_eggs = 0x7f040000;

    public static int flaticon_feed = 0x7f040001;

    public static int flaticon_invoice = 0x7f040002;

    public static int flaticon_store = 0x7f040003;

    public static int flaticon_wallet = 0x7f040004;

    public static int ic = 0x7f040005;

    public static int ic_coop_hen = 0x7f04000c;

    public static int ic_feed_sack = 0x7f04000d;

    public static int ic_update_notification = 0x7f04000e;

    public static int launch_background = 0x7f04000f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_NormenoFinance = 0x7f0a0009;

    public static int Theme_NormenoFinance_Base = 0x7f0a000a;

    public static int Theme_NormenoFinance_Launch = 0x7f0a000b;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;

    public static int full_backup_content = 0x7f0c0001;

    public static int invoice_file_paths = 0x7f0c0002;

    public static int update_file_paths = 0x7f0c0003;
  }
}
