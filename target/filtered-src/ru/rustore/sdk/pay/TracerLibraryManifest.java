package ru.rustore.sdk.pay;

import _u5c5.m22;

public final class TracerLibraryManifest implements m22 {
   public final String appToken() {
      return "YOUR_TRACER_APP_TOKEN";
   }

   public final String buildUuid() {
      return "cc3d11d0-979d-11f1-b830-1b76dafce849";
   }

   public final String environment() {
      return "release";
   }

   /**
    * Always false, so this manifest never reports itself disabled.
    */
   public final boolean isDisabled() {
      return false;
   }

   public final String namespace() {
      // Same string as this class's package name.
      return "ru.rustore.sdk.pay";
   }

   public final String versionName() {
      return "11.1.0";
   }
}
