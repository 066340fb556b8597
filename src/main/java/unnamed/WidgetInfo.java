package unnamed;

/** The track info the player API hands its listeners (onWidgetInfoChanged). */
public class WidgetInfo {
}
