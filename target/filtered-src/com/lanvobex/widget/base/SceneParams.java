package com.lanvobex.widget.base;

import java.util.Arrays;

public class SceneParams {
  public static final int[] defaultValues;
  static {
    // Six slots, each starting at -1.
    defaultValues = new int[6];
    Arrays.fill(defaultValues, -1);
  }
}
