package com.lanvobex.audioplayer.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Settings container opened directly at the "space" section
 */
public class SettingsActivityManageSpace
   extends SettingsActivity{
   @Override public final void onCreate(Bundle savedInstanceState){
      Intent intent = getIntent();
      if(intent != null){
         // The extra is added before super.onCreate so it is present when the base activity
         // starts.
         intent.putExtra("open_path", "space");
      }
      super.onCreate(savedInstanceState);
      // Set after super.onCreate so the base activity's setting is overwritten.
      launchedWithoutActivity = false;
   }

   /**
    * Empty, so this entry point gets no close item or search item.
    */
   @Override public final void addCloseItem(Menu menu){
   }

   @Override public final void addSearchItem(Menu menu){
   }
}
