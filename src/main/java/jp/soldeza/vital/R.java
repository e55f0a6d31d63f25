package jp.soldeza.vital;

public final class R {
  private R() { }

  public static final class drawable {
    private drawable() { }
    public static int app_icon = 0x7f040000;
  }

  public static final class xml {
    private xml() { }
    public static int data_extraction_rules = 0x7f0b0000;
  }

  public static final class style {
    private style() { }
    public static int AppTheme = 0x7f090000;
  }
}
