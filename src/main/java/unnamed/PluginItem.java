package unnamed;

/** A plugin's item, as the player API names it to its listeners (onPluginItemChanged). */
public class PluginItem {
}
