package com.lanvobex.widget;

import unnamed.ViewParams;

/**
 * Marker type with no members; it only satisfies ViewParams.
 */
public class SceneViewParams implements ViewParams {
}
