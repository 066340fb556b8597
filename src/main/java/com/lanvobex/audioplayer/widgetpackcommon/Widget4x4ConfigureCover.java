/*
 * Reuses Widget4x4Configure, but createProvider hands out a new Widget4x4ProviderCover.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

public final class Widget4x4ConfigureCover extends Widget4x4Configure {

  @Override
  public BaseCommonWidgetProvider createProvider() {
    return new Widget4x4ProviderCover();
  }
}
