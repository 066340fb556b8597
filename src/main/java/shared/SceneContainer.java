package shared;

import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.functions.Function1;

/** A layout that holds scenes: which views take part in them, and whether one is attached. */
public interface SceneContainer {
	boolean isSceneActive();

	void attachScene(View sceneView, SceneParams params, AttributeSet rippleAttrs, int rippleAttr);

	BusMessageTarget createScene(View template, int viewOwner, View layoutOwner, Function1 sceneConstructor);
}
