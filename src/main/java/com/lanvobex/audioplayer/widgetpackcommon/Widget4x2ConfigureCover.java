/*
 * Reuses Widget4x2Configure, but createProvider hands out a new Widget4x2ProviderCover.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

public final class Widget4x2ConfigureCover extends Widget4x2Configure {

  @Override
  public BaseCommonWidgetProvider createProvider() {
    return new Widget4x2ProviderCover();
  }
}
