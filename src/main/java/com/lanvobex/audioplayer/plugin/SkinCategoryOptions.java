package com.lanvobex.audioplayer.plugin;

/**
 * A skin's category: a titled group of options inside a page.
 */
public class SkinCategoryOptions extends SkinBaseSubCatOptions {
}
