/*
 * Adds one search entry for each output profile name that splits at an underscore into a prefix,
 * which must parse to a non-negative index, and a non-blank suffix. It then hands the XML to the
 * base indexer.
 */
package com.lanvobex.audioplayer.preference;

import shared.BaseSearchIndexer;
import common.ErrorLog;
import shared.OutputProfiles;
import common.StringUtils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParserException;

public final class AudioOutputsSearchIndexer extends BaseSearchIndexer {
   public AudioOutputsSearchIndexer(Context context) {
      super(context);
   }

   @Override
   public void indexXml(XmlResourceParser parser, String packageName, String id, AttributeSet attrs, String title) throws IOException, XmlPullParserException {
      ArrayList<String> profiles = OutputProfiles.getProfileNames();

      for(String name : profiles){
         String profile = null;
         int idx = StringsKt.P(name, '_', 0, 6);
         // The separator must leave at least one character on each side. For a 5-character name,
         // idx must be 1 to 3.
         if(idx > 0 && idx != name.length() - 1){
            int index = ErrorLog.parseIndex(name.substring(0, idx));
            if(index >= 0){
               profile = name.substring(idx + 1);
               if(StringsKt.isBlank(profile)){
                  profile = null;
               }
            }
         }
         // The key is the full name with "profile_" in front, so names that share a suffix still
         // get separate keys.
         if(profile != null && profile.length() != 0){
            insertIndexEntry(packageName, title, StringUtils.concat("profile_", name), profile, context.getString(R.string.output_profile), 0, 0);
         }
      }
      // The base indexing runs only after all profile entries are added.
      super.indexXml(parser, packageName, id, attrs, title);
   }
}
